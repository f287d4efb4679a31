/*
 * Supplies DiffUtil with old and new listings. Rows are the same item when mlsNumber matches and
 * unchanged only when Listing equality holds, so an edited listing becomes a change instead of a
 * removal plus an insertion.
 */
package com.melrerex.media_uploader.ui.main

import androidx.recyclerview.widget.DiffUtil
import com.melrerex.media_uploader.data.model.Listing

class ListingsDiffCallback(
    private val oldListings: List<Listing>,
    private val newListings: List<Listing>
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldListings.size

    override fun getNewListSize() = newListings.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldListings[oldItemPosition].mlsNumber == newListings[newItemPosition].mlsNumber

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldListings[oldItemPosition] == newListings[newItemPosition]
}
