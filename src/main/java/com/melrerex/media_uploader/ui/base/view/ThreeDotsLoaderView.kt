/*
 * Draws three white dots in a row and loops their alpha so the bright dot moves from left to
 * right. The animation runs only while the view is visible and attached. Sizes come from
 * onSizeChanged, the alphas from the animators, and onDraw combines both on each redraw.
 */
package com.melrerex.media_uploader.ui.base.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.melrerex.media_uploader.util.dpToPx

class ThreeDotsLoaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet?)
    : View(context, attrs) {
    /**
     * Set in onSizeChanged to a quarter of the height, so the dots fill half the view's height.
     */
    private var dotRadius = 0

    private var firstDotX = 0
    private var secondDotX = 0
    private var thirdDotX = 0

    private val firstPaint = Paint()
    private val secondPaint = Paint()
    private val thirdPaint = Paint()

    /**
     * The first dot starts fully opaque, matching the first value of its animator.
     */
    private var firstAlpha = 0xFF
    private var secondAlpha = 0
    private var thirdAlpha = 0

    private val animatorSet = AnimatorSet()

    init {
        initAnimators()
    }

    private fun initAnimators() {
        // The color has no alpha byte; onDraw sets each paint's alpha before drawing.
        firstPaint.color = 0xFFFFFF
        secondPaint.color = 0xFFFFFF
        thirdPaint.color = 0xFFFFFF

        // Over the one-second cycle each animator runs three linear segments. At 500 ms the first
        // dot is 0, while the second dot is fading down and the third fading up, each near 127.
        val firstDotAnimator = ObjectAnimator.ofInt(
            0xFF,
            0,0,
            0xFF
        ).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART

            // Each update stores the new alpha and requests a redraw.
            addUpdateListener { animation ->
                firstAlpha = animation.animatedValue as Int
                invalidate()
            }
        }

        val secondDotAnimator = ObjectAnimator.ofInt(
            0,
            0xFF,
            0,0
        ).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addUpdateListener { animation ->
                secondAlpha = animation.animatedValue as Int
                invalidate()
            }
        }

        val thirdDotAnimator = ObjectAnimator.ofInt(
            0,0,
            0xFF,
            0
        ).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addUpdateListener { animation ->
                thirdAlpha = animation.animatedValue as Int
                invalidate()
            }
        }

        animatorSet.playTogether(
            firstDotAnimator,
            secondDotAnimator,
            thirdDotAnimator
        )
        // The set applies its interpolator and its duration to all three child animators.
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.duration = 1_000
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Assigning visibility again goes through the setVisibility override, which starts the
        // loop when the view is visible.
        visibility = visibility
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Stops the infinite loop once the view leaves the window.
        animatorSet.cancel()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        firstPaint.alpha = firstAlpha
        canvas.drawCircle(
            firstDotX.toFloat(),
            height / 2f,
            dotRadius.toFloat(),
            firstPaint
        )

        secondPaint.alpha = secondAlpha
        canvas.drawCircle(
            secondDotX.toFloat(),
            height / 2f,
            dotRadius.toFloat(),
            secondPaint
        )

        thirdPaint.alpha = thirdAlpha
        canvas.drawCircle(
            thirdDotX.toFloat(),
            height / 2f,
            dotRadius.toFloat(),
            thirdPaint
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // At a height of 40px the radius is 10 and dotSize is 20.
        dotRadius = (h * 0.25).toInt()
        val dotSize = dotRadius * 2

        val displayMetrics = resources.displayMetrics
        // With a 3dp inset at density 2, the first center sits at 6 + 20 = 26px; on a 200px width
        // the second sits at 100 and the third at 200 - 6 - 20 = 174.
        firstDotX = dpToPx(3, displayMetrics) + dotSize
        secondDotX = w / 2
        thirdDotX = w - dpToPx(3, displayMetrics) - dotSize
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        // Reads the property back after the super call, so starting or cancelling follows the
        // visibility the view actually has.
        if (this.visibility == VISIBLE) {
            animatorSet.start()
        } else {
            animatorSet.cancel()
        }
    }
}
