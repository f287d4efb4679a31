/*
 * Swaps a list for a separate empty view whenever its adapter has no items. It rechecks through a
 * shared observer on each adapter change, when the adapter is replaced and when the empty view is
 * set.
 */
package com.melrerex.media_uploader.ui.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.media_uploader.util.setShown

class EmptyViewRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : RecyclerView(context, attrs) {

    private var emptyView: View? = null

    private val emptyObserver = EmptyViewObserver(this)

    internal fun updateEmptyState() {
        // Does nothing until both an empty view and an adapter are present.
        if (emptyView == null || adapter == null) {
            return
        }

        adapter?.let { adapter ->
            val emptyViewVisible = adapter.itemCount == 0

            if (emptyViewVisible) {
                emptyView?.setShown(true)
                // INVISIBLE hides the list but keeps its space in the layout.
                visibility = View.INVISIBLE
            } else if (!emptyViewVisible) {
                emptyView?.setShown(false)
                visibility = View.VISIBLE
            }
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        val oldAdapter = getAdapter()

        // The observer is moved from the old adapter to the new one, so stale adapters no longer
        // trigger updates.
        oldAdapter?.unregisterAdapterDataObserver(emptyObserver)

        adapter?.registerAdapterDataObserver(emptyObserver)

        super.setAdapter(adapter)

        // Rechecks at once because registering an observer does not report the current item count.
        updateEmptyState()
    }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
        updateEmptyState()
    }
}
