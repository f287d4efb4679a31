/*
 * Passes every adapter change, of any kind or range, to the list so it can recheck whether to show
 * its empty view.
 */
package com.melrerex.media_uploader.ui.base.view

import androidx.recyclerview.widget.RecyclerView

class EmptyViewObserver(private val emptyViewRecyclerView: EmptyViewRecyclerView) :
    RecyclerView.AdapterDataObserver() {
    override fun onChanged() = emptyViewRecyclerView.updateEmptyState()

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = emptyViewRecyclerView.updateEmptyState()

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = emptyViewRecyclerView.updateEmptyState()

    override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = emptyViewRecyclerView.updateEmptyState()

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = emptyViewRecyclerView.updateEmptyState()
}
