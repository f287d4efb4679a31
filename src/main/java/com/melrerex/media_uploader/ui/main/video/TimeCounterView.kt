/*
 * A ConstraintLayout that inflates its own child layout once it has finished inflating, then on
 * each updateProgress call moves a guideline to the elapsed fraction of the total and shows the
 * elapsed and remaining time as minutes and seconds.
 */
package com.melrerex.media_uploader.ui.main.video

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager
import com.melrerex.media_uploader.R
import org.apache.commons.lang3.time.DurationFormatUtils

class TimeCounterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val timeUsedText by lazy { findViewById<TextView>(R.id.time_used_text) }
    private val timeLeftText by lazy { findViewById<TextView>(R.id.time_left_text) }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The children are added here, so the lazy text views must not be read before inflation
        // finishes.
        inflate(context, R.layout.view_time_counter, this)
    }

    /**
     * Both arguments are in seconds; for example, elapsed 30 and max 120 put the guideline at 0.25
     * and show "0:30" used and "1:30" left.
     */
    fun updateProgress(elapsed: Long, max: Long) {
        val elapsedMillis = elapsed * 1000L
        val maxMillis = max * 1000L

        // The constraint change applied below is animated instead of jumping straight to the new
        // position.
        TransitionManager.beginDelayedTransition(this)

        val constraintSet = ConstraintSet().apply {
            clone(this@TimeCounterView)
            setGuidelinePercent(
                R.id.time_used_guideline,
                (elapsedMillis.toFloat() / maxMillis.toFloat()).coerceIn(0f, 1f)
            )
        }

        constraintSet.applyTo(this)

        timeUsedText.text = DurationFormatUtils.formatDuration(elapsedMillis, "m:ss")
        // The remaining time is floored at zero, so an overrun shows "0:00" instead of a negative
        // value.
        timeLeftText.text = DurationFormatUtils.formatDuration((maxMillis - elapsedMillis).coerceAtLeast(0), "m:ss")
    }
}
