/*
 * Builds the filter result for each listings/query pair. A listing stays when its address contains
 * the query or its mlsNumber starts with it, ignoring case. noResults reflects the unfiltered
 * list.
 */
package com.melrerex.media_uploader.ui.main

import com.melrerex.media_uploader.data.model.Listing
import io.reactivex.functions.BiFunction

internal object ListingFilter :
    BiFunction<List<Listing>, String, DashboardController.ListingsDiffResult> {
    /**
     * For example, query "12" keeps an address "12 Oak St" and mlsNumber "1234", but drops
     * mlsNumber "5120".
     */
    override fun apply(listings: List<Listing>, query: String) = DashboardController.ListingsDiffResult(
        noResults = listings.isEmpty(),
        query = query,
        filteredListings = listings.filter { listing ->
            listing.address.contains(query, true) ||
                listing.mlsNumber.startsWith(query, true)
        },
        diffResult = null
    )
}
