/*
 * Presents a swipeable three-step camera introduction, where each page is a child controller
 * hosted by RouterPagerAdapter. Every page holds an IntroStep passed through its argument bundle
 * as a Parcelable, so Conductor can rebuild pages from saved state. A page-change listener keeps
 * the single bottom button's label in step with the current page. It reads "skip" before the last
 * page and "done" on it. Tapping the button pops the whole intro from the router in either case.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import timber.log.Timber

class CameraIntroController : BaseController() {

    /**
     * List order is page order. With three entries, lastIndex is 2, which is the page that shows
     * the done label.
     */
    private val introSteps = listOf(
        IntroStep(R.string.vt_camera_intro_step_label_1, R.drawable.camera_intro_step_1),
        IntroStep(R.string.vt_camera_intro_step_label_2, R.drawable.camera_intro_step_2),
        IntroStep(R.string.vt_camera_intro_step_label_3, R.drawable.camera_intro_step_3),
    )

    private val viewPager: ViewPager by bindView(R.id.view_pager)
    private val skipButton: TextView by bindView(R.id.skip_button)

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.vt_camera_intro_controller, container, false)
    }

    override fun onViewCreated(view: View) {
        // Only page selection matters here, and the other two callbacks are intentionally empty.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                updateSkipButton()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // With three pages, a limit of 2 means every page is within range of every other, so all
        // three child controllers stay alive while swiping.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = IntroPagerAdapter(this)

        // Sets the label for the starting page before any page change has happened.
        updateSkipButton()

        skipButton.setOnClickListener {
            finishIntro()
        }
    }

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    private fun updateSkipButton() {
        // For example, currentItem 2 equals lastIndex 2 and shows the done text, while pages 0 and
        // 1 show the skip text.
        skipButton.setText(
            if (viewPager.currentItem == introSteps.lastIndex) {
                R.string.vt_camera_intro_done_button
            } else {
                R.string.vt_camera_intro_skip_button
            }
        )
    }

    private fun finishIntro() {
        // Skip and done both end up here, so they behave identically apart from the label.
        router.popCurrentController()
    }

    /**
     * Declared inner so it can read introSteps from the enclosing controller.
     */
    private inner class IntroPagerAdapter(host: Controller) : RouterPagerAdapter(host) {

        override fun getCount(): Int = introSteps.size

        override fun configureRouter(router: Router, position: Int) {
            // A page's router may already hold a restored controller. Setting the root only when
            // it is empty keeps that page instead of replacing it.
            if (!router.hasRootController()) {
                router.setRoot(RouterTransaction.with(IntroStepController(introSteps[position])))
            }
        }
    }

    /**
     * This class is nested rather than inner and gets its data only from the bundle. That lets
     * Conductor recreate it through the Bundle constructor after process or state restoration.
     */
    private class IntroStepController(bundle: Bundle?) : BaseController(bundle) {

        private val label: TextView by bindView(R.id.label)
        private val image: ImageView by bindView(R.id.image)

        private val introStep: IntroStep

        constructor(introStep: IntroStep) : this(bundleOf("INTRO_STEP" to introStep))

        init {
            // Both assertions throw NullPointerException if the bundle or the "INTRO_STEP" entry
            // is missing.
            introStep = bundle!!.getParcelable("INTRO_STEP")!!
            Timber.d("introStep: %s", introStep)
        }

        override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
            return inflater.inflate(R.layout.vt_camera_intro_step_controller, container, false)
        }

        override fun onViewCreated(view: View) {
            // Here label and icon are resource ids, resolved to a string and a drawable.
            label.setText(introStep.label)
            image.setImageResource(introStep.icon)
        }
    }
}
