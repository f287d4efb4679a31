/*
 * Fills RecyclerView rows from a list of Listing items. Each view holder finds its child views
 * once, and onBindViewHolder fills them from the listing at that position: it loads the photo with
 * Picasso, sets the photo count and video icon, and turns the video status into a colored badge.
 * Rows are recycled, so each bind resets the badge before it applies the new status. Clicks go to
 * the listener if one is set. listings and listener are public vars, and rows already on screen
 * show a replaced list only after the adapter is notified.
 */
package com.melrerex.media_uploader.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.Listing
import com.melrerex.media_uploader.data.model.ListingVideoStatus
import com.melrerex.media_uploader.util.setShown
import com.squareup.picasso.Picasso
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import kotterknife.bindView
import java.text.DecimalFormat

class ListingsAdapter(
    var listings: List<Listing>,
    var listener: OnListingClickListener?
) : RecyclerView.Adapter<ListingsAdapter.ListingViewHolder>() {

    /**
     * The "%" pattern multiplies by 100 and rounds to a whole percent, so an uploadProgress of
     * 0.427 appears as "43%".
     */
    private val percentFormat = DecimalFormat("#%")

    /**
     * attachToRoot is false because RecyclerView adds the item view to itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListingViewHolder =
        ListingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listings_item, parent, false))

    override fun getItemCount(): Int = listings.size

    override fun onBindViewHolder(holder: ListingViewHolder, position: Int) {
        with(holder.itemView) {
            val resources = this.resources
            val theme = this.context.theme

            val listing = listings[position]
            // The listener is read when the click happens, so a null listener makes clicks do
            // nothing and a replacement listener works without a rebind.
            setOnClickListener { listener?.onListingClick(listing) }

            // fit() waits for the ImageView to be measured and centerCrop fills it. Loading into a
            // recycled ImageView cancels any earlier request for that view, so an old photo cannot
            // land in the row.
            with(Picasso.get().load(listing.photoUrl)) {
                centerCrop()
                fit()
                placeholder(R.drawable.placeholder_listing)
                into(holder.photo)
            }

            // A count of 0 hides the badge rather than showing "0".
            if (listing.photosCount == 0) {
                holder.photosCountText.setShown(false)
            } else {
                holder.photosCountText.text = listing.photosCount.toString()
                holder.photosCountText.setShown(true)
            }

            // Video
            holder.videoIcon.setShown(listing.videoUrl != null)
            // Video Status
            holder.statusLayout.background = null
            // With the cleared background above, these lines undo the previous listing's badge on
            // a recycled holder. Each status branch then sets only what differs.
            holder.statusText.text = null
            holder.statusText.setTextColor(ResourcesCompat.getColor(resources, R.color.white, theme))
            holder.statusProgressBar.setShown(false)
            // Any status not listed here, including a null status, takes the else branch and keeps
            // the reset state: no background, no text, spinner hidden.
            when (listing.videoStatus) {
                ListingVideoStatus.UPLOADING -> {
                    holder.statusLayout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.dashboard_listing_video_status_uploading, theme))
                    // Only UPLOADING shows progress, passed as the format argument after
                    // percentFormat.
                    holder.statusText.text = resources.getString(R.string.dashboard_listing_video_status_uploading, percentFormat.format(listing.uploadProgress))
                }

                ListingVideoStatus.PROCESSING -> {
                    holder.statusLayout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.dashboard_listing_video_status_processing, theme))
                    holder.statusText.setText(R.string.dashboard_listing_video_status_processing)
                    // PROCESSING is the only state that changes the text color from white and
                    // shows the spinner.
                    holder.statusText.setTextColor(ResourcesCompat.getColor(resources, R.color.azure, theme))
                    holder.statusProgressBar.setShown(true)
                }

                ListingVideoStatus.PENDING_APPROVAL -> {
                    holder.statusLayout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.dashboard_listing_video_status_pending_approval, theme))
                    holder.statusText.setText(R.string.dashboard_listing_video_status_pending_approval)
                }

                ListingVideoStatus.APPROVED -> {
                    holder.statusLayout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.dashboard_listing_video_status_approved, theme))
                    holder.statusText.setText(R.string.dashboard_listing_video_status_approved)
                }

                ListingVideoStatus.COMPLETED -> {
                    holder.statusLayout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.dashboard_listing_video_status_completed, theme))
                    holder.statusText.setText(R.string.dashboard_listing_video_status_completed)
                }

                ListingVideoStatus.ERROR -> {
                    holder.statusLayout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.dashboard_listing_video_status_error, theme))
                    holder.statusText.setText(R.string.dashboard_listing_video_status_error)
                }

                else -> {}
            }

            holder.mlsNumberText.text = resources.getString(R.string.dashboard_listing_mls_number, listing.mlsNumber)
            holder.addressText.text = listing.address
            // City "Springfield", state "IL" and zip "62701" give "Springfield, IL 62701"; a null
            // field prints as "null".
            holder.address2Text.text = String.format("%s, %s %s", listing.city, listing.state, listing.zipCode)
        }
    }

    /**
     * Implemented by the screen that owns the list, to receive the listing whose row was tapped.
     */
    interface OnListingClickListener {
        fun onListingClick(listing: Listing)
    }

    /**
     * kotterknife's bindView resolves each child on first access and caches it, so the lookups
     * happen once per holder, not on every bind.
     */
    class ListingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photo: ImageView by bindView(R.id.photo)
        val photosCountText: TextView by bindView(R.id.photos_count_text)
        val videoIcon: ImageView by bindView(R.id.video_icon)
        val statusLayout: LinearLayout by bindView(R.id.status_layout)
        val statusText: TextView by bindView(R.id.status_text)
        val statusProgressBar: MaterialProgressBar by bindView(R.id.status_progress_bar)
        val mlsNumberText: TextView by bindView(R.id.mls_number_text)
        val addressText: TextView by bindView(R.id.address_text)
        val address2Text: TextView by bindView(R.id.address_2_text)
    }
}
