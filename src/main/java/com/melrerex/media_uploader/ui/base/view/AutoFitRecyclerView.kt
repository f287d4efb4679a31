/*
 * Sets the grid's column count from the view's measured width, so each column is close to the
 * width given by the android:columnWidth attribute. The singleColumn flag forces one column
 * instead.
 */
package com.melrerex.media_uploader.ui.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AutoFitRecyclerView@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : RecyclerView(context, attrs) {
    /**
     * Stays -1 when the attribute is absent, which leaves the span count unchanged on measure.
     */
    private var columnWidth = -1
    private var gridLayoutManager: GridLayoutManager? = null
    var singleColumn: Boolean = false

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val attrsArray =
                context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.columnWidth))
            columnWidth = attrsArray.getDimensionPixelSize(0, -1)
            attrsArray.recycle()
        }

        // Starts with one span until the first measure sets the real count.
        gridLayoutManager = GridLayoutManager(context, 1)
        layoutManager = gridLayoutManager
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)

        when {
            singleColumn -> gridLayoutManager?.setSpanCount(1)
            columnWidth > 0 -> {
                // Integer division rounds down, so 1080px at a 300px column gives 3 columns; a
                // view narrower than one column still gets 1.
                val spanCount = (measuredWidth / columnWidth).coerceAtLeast(1)

                gridLayoutManager?.setSpanCount(spanCount)
            }
        }
    }
}
