/*
 * Shows an About screen as a Conductor controller. createView inflates the layout, then
 * onViewCreated reuses one row layout for every entry: it sets each row's label through the row's
 * own label_text child and attaches a click action. Four rows open WebViewActivity with a title
 * and URL taken from string resources, one opens bug reporting, and the support row either opens
 * the dialer or shows a dialog. The support row's visibility reads the injected repository, so
 * injection in onContextAvailable must already have happened when onViewCreated runs. Each time
 * the screen enters, the status bar is recolored.
 */
package com.melrerex.media_uploader.ui.main

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.model.UserAcl
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.setShown
import com.instabug.bug.BugReporting
import javax.inject.Inject

class AboutController : BaseController() {

    /**
     * Bound lazily to children of the inflated about_controller layout, so these are only
     * reachable once createView has produced the view.
     */
    private val toolbar: Toolbar by bindView(R.id.toolbar)
    private val helpAndFeedbackButton: RelativeLayout by bindView(R.id.help_and_feedback_button)
    private val aboutHARButton: RelativeLayout by bindView(R.id.about_har_button)
    private val privacyPolicyButton: RelativeLayout by bindView(R.id.privacy_policy_button)
    private val accessibilityButton: RelativeLayout by bindView(R.id.accessibility_button)
    private val termsOfUseButton: RelativeLayout by bindView(R.id.terms_of_use_button)
    private val licensesButton: RelativeLayout by bindView(R.id.licenses_button)
    private val callSupportButton: RelativeLayout by bindView(R.id.support_button)
    private val versionTextView: TextView by bindView(R.id.version_text)

    /**
     * Set by the activity's component during onContextAvailable; being lateinit, any read before
     * that injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var dataManager: HarRepository

    // Dependencies are injected once the controller has a context
    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    /**
     * attachToRoot is false, so the view is not added to container here; the caller attaches the
     * returned view.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.about_controller, container, false)

    override fun onViewCreated(view: View) {
        // The title is the about_title format string, filled with the app name as its argument.
        toolbar.title = getFormattedStringOrEmpty(R.string.about_title, getStringOrEmpty(R.string.app_name))
        // The navigation icon pops this controller off the router, which returns to the controller
        // beneath it.
        toolbar.setNavigationOnClickListener { router.popCurrentController() }

        // Each row shares one layout, so its label is reached through that row's label_text child
        // rather than through a top-level binding.
        helpAndFeedbackButton.findViewById<TextView>(R.id.label_text).setText(R.string.about_button_help_and_feedback)
        helpAndFeedbackButton.setOnClickListener(BugReportClickListener)

        aboutHARButton.findViewById<TextView>(R.id.label_text).setText(R.string.about_button_about_har)
        // Opens the in-app web view with a title and URL from string resources; the privacy,
        // accessibility and terms rows below follow the same pattern with their own resource
        // pairs.
        aboutHARButton.setOnClickListener { startActivity(
            WebViewActivity.createIntent(applicationContext as Context,
                getStringOrEmpty(R.string.about_har_title),
                getStringOrEmpty(R.string.about_har_url))
        )}

        privacyPolicyButton.findViewById<TextView>(R.id.label_text).setText(R.string.about_button_privacy_policy)
        privacyPolicyButton.setOnClickListener { startActivity(
            WebViewActivity.createIntent(applicationContext as Context,
                getStringOrEmpty(R.string.dashboard_privacy_policy_title),
                getStringOrEmpty(R.string.dashboard_privacy_policy_url))
        )}

        accessibilityButton.findViewById<TextView>(R.id.label_text).setText(R.string.about_button_accessibility)
        accessibilityButton.setOnClickListener { startActivity(
            WebViewActivity.createIntent(applicationContext as Context,
                getStringOrEmpty(R.string.dashboard_accessibility_title),
                getStringOrEmpty(R.string.dashboard_accessibility_url))
        )}

        termsOfUseButton.findViewById<TextView>(R.id.label_text).setText(R.string.about_button_terms_of_use)
        termsOfUseButton.setOnClickListener {
            startActivity(
                WebViewActivity.createIntent(applicationContext as Context,
                    getStringOrEmpty(R.string.dashboard_tos_title),
                    getStringOrEmpty(R.string.dashboard_tos_url))
            )
        }

        licensesButton.findViewById<TextView>(R.id.label_text).setText(R.string.about_button_licenses)
        licensesButton.setOnClickListener { Toast.makeText(applicationContext, "Later… licenses", Toast.LENGTH_SHORT).show() }
        licensesButton.setShown(false)

        callSupportButton.findViewById<TextView>(R.id.label_text).setText(R.string.about_button_call_support)
        // Sets the row icon to a phone drawable and forces it fully opaque, overriding any alpha
        // the shared row layout gives the icon.
        callSupportButton.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_phone_white)
        (callSupportButton.findViewById<ImageView>(R.id.icon)).alpha = 1.0f
        callSupportButton.setOnClickListener(CallSupportClickListener)
        // Shown only when the current user has the PhoneSupport ACL; this read is why the
        // repository must be injected before the view is created.
        callSupportButton.setShown(dataManager.getCurrentUser().hasAcl(UserAcl.PhoneSupport))

        // The version shown is the literal passed here, substituted into the about_version_number
        // format.
        versionTextView.text = getFormattedStringOrEmpty(R.string.about_version_number, "1.0.4")
    }

    /**
     * Recolors only on entering changes, whether pushed or returned to by a pop, so this color
     * stays after this controller leaves unless the next screen sets its own.
     */
    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeStarted(changeHandler, changeType)

        if (changeType.isEnter) {
            activity?.window?.statusBarColor = ContextCompat.getColor(applicationContext!!, R.color.ocean_blue)
        }
    }

    /**
     * A stateless singleton, so one instance serves every view and keeps no reference to the
     * controller.
     */
    private object BugReportClickListener : View.OnClickListener {

        override fun onClick(view: View) {
            BugReporting.show(0)
        }
    }

    /**
     * Chooses by device capability: with telephony it opens the dialer, without it a dialog
     * explains. It works from the clicked view's context because the object holds no controller.
     */
    private object CallSupportClickListener : View.OnClickListener {

        override fun onClick(view: View) {
            with(view.context) {
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    val telPhoneNumber = "5550100199,100"
                    // ACTION_DIAL only fills in the dialer, so the user still places the call and
                    // no call permission is needed.
                    this.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", telPhoneNumber, null)))
                } else {
                    with(AlertDialog.Builder(this)) {
                        setIcon(R.drawable.ic_phone_blue)
                        setTitle(R.string.about_call_support_title)
                        setMessage(R.string.about_call_support_message)
                        // A null listener means the button only dismisses the dialog.
                        setPositiveButton(R.string.about_call_support_dismiss_button, null)
                        show()
                    }
                }
            }
        }
    }
}
