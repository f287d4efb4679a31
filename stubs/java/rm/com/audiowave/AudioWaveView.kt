// Stand-in for the unserved audiowave library (rm.com.audiowave:AudioWaveView): draws a waveform
// of bars from the bytes it is given (the played part, up to progress, in full colour, the rest
// faded), and lets the user scrub it, reporting start, progress and end of the scrubbing.
package rm.com.audiowave

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max

class AudioWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Called with the new progress (0 to 100) and whether the user moved it. */
    var onProgressChanged: (Float, Boolean) -> Unit = { _, _ -> }

    /** Called with the progress when the user starts scrubbing. */
    var onStartTracking: (Float) -> Unit = {}

    /** Called with the progress when the user lets go. */
    var onStopTracking: (Float) -> Unit = {}

    /** Played part of the wave, 0 to 100. */
    var progress: Float
        get() = progressValue
        set(value) = setProgress(value, false)

    private var progressValue = 0f

    private var levels = FloatArray(0)
    private val density = resources.displayMetrics.density
    /**
     * Bar width, spacing and both colours are fixed here, and attrs is only handed on to View. The
     * library reads them from its XML attributes, such as waveColor, chunkWidth and chunkSpacing,
     * and touch can be switched off there with touchable.
     */
    private val chunkWidth = 3 * density
    private val chunkSpacing = 1 * density
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0x66, 0xFF, 0xFF, 0xFF) }

    /** Shows the wave of [data]: each byte is taken as a signed sample. */
    fun setRawData(data: ByteArray) {
        // The summary is worked out at once on the calling thread and drawn without animation. The
        // library downsamples on a background thread and can animate the wave as it grows.
        val count = SUMMARY_SIZE.coerceAtMost(data.size)
        val summary = FloatArray(count)
        if (count > 0) {
            val step = data.size.toDouble() / count
            for (i in 0 until count) {
                val from = (i * step).toInt()
                val to = max(from + 1, ((i + 1) * step).toInt()).coerceAtMost(data.size)
                var sum = 0L
                for (j in from until to) sum += abs(data[j].toInt())
                summary[i] = sum.toFloat() / (to - from)
            }
            val loudest = summary.maxOrNull() ?: 0f
            if (loudest > 0f) for (i in summary.indices) summary[i] /= loudest
        }
        levels = summary
        invalidate()
    }

    private fun setProgress(value: Float, fromUser: Boolean) {
        val clamped = value.coerceIn(0f, 100f)
        val changed = clamped != progressValue
        progressValue = clamped
        if (changed || fromUser) {
            onProgressChanged(clamped, fromUser)
            invalidate()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || width == 0) return false
        val touched = event.x / width * 100f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                onStartTracking(progress)
                setProgress(touched, true)
            }
            MotionEvent.ACTION_MOVE -> setProgress(touched, true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                setProgress(touched, true)
                onStopTracking(progress)
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (levels.isEmpty() || contentWidth <= 0 || contentHeight <= 0) return
        val bars = max(1, (contentWidth / (chunkWidth + chunkSpacing)).toInt())
        val playedX = paddingLeft + contentWidth * progress / 100f
        val middle = paddingTop + contentHeight / 2f
        for (bar in 0 until bars) {
            val level = levels[(bar.toLong() * levels.size / bars).toInt()]
            val half = max(density, level * contentHeight / 2f)
            val left = paddingLeft + bar * (chunkWidth + chunkSpacing)
            canvas.drawRect(
                left, middle - half, left + chunkWidth, middle + half,
                if (left < playedX) playedPaint else restPaint
            )
        }
    }

    private companion object {
        const val SUMMARY_SIZE = 1024
    }
}
