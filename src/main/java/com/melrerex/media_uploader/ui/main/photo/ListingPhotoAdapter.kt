/*
 * Shows a mutable list of listing photos in a RecyclerView, either as full-width rows with
 * descriptions or as square grid cells, and lets the user reorder them by drag and drop. The
 * current mode sets the view type of every position at once, so a mode change only takes effect
 * once items are rebound. Selection lives in selectedPhotos: toggleSelection changes it, and grid
 * cells read it when they bind to scale the image and tick the checkbox. Moves rewrite items in
 * place and send the full id-to-index order to the listener, which also receives clicks.
 */
package com.melrerex.media_uploader.ui.main.photo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.ListingPhoto
import com.melrerex.media_uploader.ui.base.view.SquareImageView
import com.melrerex.media_uploader.util.DrawableStateHelper
import com.melrerex.media_uploader.util.dpToPx
import com.melrerex.media_uploader.util.setShown
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotterknife.bindView

class ListingPhotoAdapter(
    var items: MutableList<ListingPhoto>,
    var mode: PhotoViewMode,
    val listener: Listener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DraggableItemAdapter<RecyclerView.ViewHolder> {

    init {
        // Ids come from each photo's id in getItemId, so ids must be unique per photo for moved
        // rows to keep their identity.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ListPhotoViewHolder -> holder.bindPhoto(position)
            is GridPhotoViewHolder -> holder.bindPhoto(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // View type 1 is a list row, 2 is a grid cell
        return when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.listing_photo_list_item, parent, false)
                ListPhotoViewHolder(view)
            }
            2 -> {
                val view = inflater.inflate(R.layout.listing_photo_grid_item, parent, false)
                GridPhotoViewHolder(view)
            }
            else -> throw RuntimeException("Item type unsupported.")
        }
    }

    /**
     * Membership uses ListingPhoto equality, and each call flips it, so the list never holds
     * duplicates. Only that photo's position is notified, so its grid cell rebinds with the new
     * scale and checkbox.
     */
    fun toggleSelection(listingPhoto: ListingPhoto) {
        if (selectedPhotos.contains(listingPhoto)) {
            selectedPhotos.remove(listingPhoto)
        } else {
            selectedPhotos.add(listingPhoto)
        }
        notifyItemChanged(items.indexOf(listingPhoto))
    }

    /**
     * Every position gets the same type: LIST gives 1, while SELECTION and ORDERING both give 2.
     */
    override fun getItemViewType(position: Int): Int {
        return when (mode) {
            PhotoViewMode.LIST -> 1
            else -> 2
        }
    }

    override fun getItemId(position: Int): Long {
        return items[position].id
    }

    override fun onCheckCanStartDrag(holder: RecyclerView.ViewHolder, position: Int, x: Int, y: Int): Boolean {
        // Any existing position may start a drag, wherever the touch lands.
        return position < itemCount
    }

    override fun onGetItemDraggableRange(holder: RecyclerView.ViewHolder, position: Int): ItemDraggableRange {
        // The whole list is one draggable range, e.g. with 5 items it is 0 to 4.
        return ItemDraggableRange(0, itemCount - 1)
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        // Every position of the draggable range accepts a drop, e.g. with 5 items, positions 0 to 4.
        return dropPosition < items.size
    }

    override fun onItemDragStarted(position: Int) {
        // Rebinding the dragged item lets its holder read the updated drag state.
        notifyItemChanged(position)
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        // A full rebind after the drag lets every cell redraw its overlay for the ended drag
        // state.
        notifyDataSetChanged()
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        // A target equal to itemCount is clamped to the last index by recursing once, e.g. with 5
        // items a move from 1 to 5 becomes 1 to 4.
        if (toPosition == itemCount) {
            onMoveItem(fromPosition, toPosition - 1)
            return
        }
        if (fromPosition == toPosition) {
            return
        }

        // Remove then insert, e.g. [A,B,C,D] moving 0 to 2: removing A gives [B,C,D], inserting at
        // 2 gives [B,C,A,D].
        items.add(toPosition, items.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
        // The listener gets every photo's new index keyed by id, e.g. {B:0, C:1, A:2, D:3}, not
        // just the moved one.
        listener?.onOrderChanged(items.withIndex().associate { Pair(it.value.id, it.index) })
    }

    inner class ListPhotoViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
        private val photo by bindView<ImageView>(R.id.photo)
        private val progressBar by bindView<ProgressBar>(R.id.progress_bar)
        private val descriptionText by bindView<TextView>(R.id.description_text)
        private val divider by bindView<View>(R.id.divider)

        init {
            itemView.setOnClickListener {
                // The position is read at click time, so a click after a move reports the item now
                // in that row.
                listener?.onPhotoClick(items[adapterPosition])
            }
        }

        fun bindPhoto(position: Int) {
            val context = itemView.context
            val resources = itemView.resources
            val displayMetrics = resources.displayMetrics

            val listingPhoto = items[position]
            // The bar stays visible until Picasso calls back; success and error both hide it.
            progressBar.setShown(true)
            // Height 0 lets Picasso scale to screen width while keeping the aspect ratio; the tag
            // groups these list requests so they can be paused or cancelled together.
            Picasso.get()
                    .load(listingPhoto.url)
                    .resize(displayMetrics.widthPixels, 0)
                    .tag("LIST_PHOTOS_REQUEST")
                    .error(R.drawable.placeholder_listing)
                    .into(photo, object : Callback {
                        override fun onSuccess() {
                            progressBar.setShown(false)
                        }

                        override fun onError(e: Exception) {
                            progressBar.setShown(false)
                        }
                    })

            itemView.setPadding(0, dpToPx(8, displayMetrics), 0, dpToPx(4, displayMetrics))
            // Blank or whitespace-only descriptions show the placeholder string, and the next
            // branch dims it.
            descriptionText.text = listingPhoto.description.ifBlank { context.getString(R.string.photo_gallery_description_placeholder) }
            if (listingPhoto.description.isBlank()) {
                descriptionText.setTextColor(ContextCompat.getColor(context, R.color.black_54))
            } else {
                descriptionText.setTextColor(ContextCompat.getColor(context, R.color.black))
            }
            divider.setShown(true)
        }
    }

    inner class GridPhotoViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
        private val photo by bindView<SquareImageView>(R.id.photo)
        private val checkBox by bindView<CheckBox>(R.id.checkbox)
        private val overlay by bindView<View>(R.id.overlay)

        init {
            itemView.setOnClickListener {
                // Taps are only reported; selection does not change unless toggleSelection is
                // called.
                listener?.onPhotoSelected(items[adapterPosition])
            }
        }

        fun bindPhoto(position: Int) {
            val listingPhoto = items[position]

            Picasso.get()
                    .load(listingPhoto.thumbnailUrl)
                    .centerCrop()
                    .fit()
                    .placeholder(R.drawable.placeholder_listing)
                    .into(photo)

            // Selected photos shrink to 80 percent; the else branch resets scale because holders
            // are recycled.
            if (selectedPhotos.contains(listingPhoto)) {
                photo.scaleX = 0.8f
                photo.scaleY = 0.8f
            } else {
                photo.scaleX = 1.0f
                photo.scaleY = 1.0f
            }

            checkBox.isChecked = selectedPhotos.contains(listingPhoto)
            // The checked state is always set, but the box is only visible in SELECTION mode.
            checkBox.setShown(mode == PhotoViewMode.SELECTION)

            // Clearing the background first keeps a recycled cell from showing an earlier drag
            // tint.
            overlay.background = null
            val dragState = dragState
            // A color is set only when the drag state changed: red pink while active, otherwise
            // transparent.
            if (dragState.isUpdated) {
                val colorRes = when {
                    dragState.isActive -> {
                        DrawableStateHelper.applyEmptyState(overlay.background)
                        R.color.red_pink_30
                    }
                    dragState.isDragging -> android.R.color.transparent
                    else -> android.R.color.transparent
                }
                overlay.setBackgroundColor(ContextCompat.getColor(overlay.context, colorRes))
            }
        }
    }

    /**
     * Photos are kept in the order they were selected, and selectedIds maps them in that same
     * order.
     */
    val selectedPhotos = mutableListOf<ListingPhoto>()
    val selectedIds: List<Long>
        get() = selectedPhotos.map { it.id }

    /**
     * Receives reorders as a full id-to-index map, row taps from the list layout and cell taps
     * from the grid layout.
     */
    interface Listener {
        fun onOrderChanged(order: Map<Long, Int>)
        fun onPhotoClick(photo: ListingPhoto)
        fun onPhotoSelected(photo: ListingPhoto)
    }
}
