/*
 * Shows video clip tiles plus one add-button item in a RecyclerView, with drag-to-reorder through
 * advrecyclerview and multi-select. VideoItem.Video maps to view type 1 and PlaceholderItem to
 * type 2, and the drag checks treat the last position as the add button. Clicks, long presses, the
 * add button and reorders go to ClipListener, and a reorder reports each clip's new position
 * counting from 1. selectedClips decides which tiles are shrunk and checked, and it changes only
 * through toggleSelection and consumeSelectedIds.
 */
package com.melrerex.media_uploader.ui.main.video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.VideoClip
import com.melrerex.media_uploader.ui.base.view.SquareImageView
import com.melrerex.media_uploader.util.DrawableStateHelper
import com.melrerex.media_uploader.util.setShown
import com.squareup.picasso.Picasso
import kotterknife.bindView
import org.apache.commons.lang3.time.DurationFormatUtils

/**
 * onMoveItem reorders this list in place.
 */
class VideoClipAdapter(
    var items: MutableList<VideoItem>,
    val listener: ClipListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    DraggableItemAdapter<RecyclerView.ViewHolder> {

    init {
        // Ids come from each VideoItem's id, so they must be unique across the list, placeholder
        // included.
        setHasStableIds(true)
    }

    inner class AddButtonViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView)

    inner class ClipViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
        val photo: SquareImageView by bindView(R.id.photo)
        val checkBox: CheckBox by bindView(R.id.checkbox)
        val durationText: TextView by bindView(R.id.duration_text)
        val overlay: View by bindView(R.id.overlay)
    }

    val selectedClips = mutableListOf<VideoClip>()
    var showCheckboxes = false

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int) = items[position].id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> ClipViewHolder(
                inflater.inflate(
                    R.layout.listing_video_clip,
                    parent,
                    false
                )
            )
            2 -> AddButtonViewHolder(
                inflater.inflate(
                    R.layout.listing_video_add_button,
                    parent,
                    false
                )
            )
            else -> throw RuntimeException("Item type unsupported.")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ClipViewHolder -> bindClip(holder, position)
            is AddButtonViewHolder -> bindAddButton(holder)
        }
    }

    private fun bindAddButton(holder: AddButtonViewHolder) {
        holder.itemView.setOnClickListener {
            listener?.onAddClicked()
        }
    }

    private fun bindClip(holder: ClipViewHolder, position: Int) {
        // The cast holds because only Video items get view type 1 and so reach this method.
        val clip = (items[position] as VideoItem.Video).videoClip

        holder.itemView.setOnClickListener {
            // adapterPosition is read at click time, so moves made after binding are reflected.
            listener?.onClipClicked(holder.adapterPosition, clip)
        }
        holder.itemView.setOnLongClickListener {
            listener?.onClipLongPressed(holder.adapterPosition, clip)
            true
        }

        Picasso.get().load(clip.thumbnail)
            .centerCrop()
            .fit()
            .into(holder.photo)

        // Selected tiles are drawn at 80% scale.
        if (selectedClips.contains(clip)) {
            holder.photo.scaleX = .8f
            holder.photo.scaleY = .8f
        } else {
            holder.photo.scaleX = 1f
            holder.photo.scaleY = 1f
        }

        holder.checkBox.isChecked = selectedClips.contains(clip)
        holder.checkBox.setShown(showCheckboxes)
        // Duration is in seconds and shown as m:ss, so 75 shows "1:15"; a duration of 0 shows no
        // text.
        holder.durationText.text =
            if (clip.duration != 0)
                DurationFormatUtils.formatDuration(clip.duration.toLong() * 1000, "m:ss")
            else null

        val drag = holder.dragState
        // An active drag tints the overlay; every other drag state leaves it transparent.
        if (drag.isUpdated()) {
            val bgResId: Int
            if (drag.isActive()) {
                bgResId = R.color.red_pink_30
                DrawableStateHelper.applyEmptyState(holder.overlay.background)
            } else if (drag.isDragging()) {
                bgResId = android.R.color.transparent
            } else {
                bgResId = android.R.color.transparent
            }

            holder.overlay.setBackgroundColor(
                ContextCompat.getColor(holder.overlay.context, bgResId)
            )
        }
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        // The last slot belongs to the add button, so a drop there lands just before it.
        if (toPosition == itemCount) {
            onMoveItem(fromPosition, toPosition - 1)
            return
        }

        if (fromPosition == toPosition) {
            return
        }

        // Removing and then inserting shifts the items in between by one, which matches what
        // notifyItemMoved tells the view.
        items.apply {
            removeAt(fromPosition).let {
                add(toPosition, it)
            }
        }

        notifyItemMoved(fromPosition, toPosition)
        // The placeholder is filtered out before numbering, so clips A, B, C with C moved to the
        // front report C→1, A→2, B→3.
        listener?.onOrderChanged(items
            .filterIsInstance<VideoItem.Video>()
            .withIndex()
            .associate { (index, clip) -> clip.videoClip.id to index + 1 }
        )
    }

    override fun onItemDragStarted(position: Int) {
        // Rebinds the tile so its overlay shows the drag state.
        notifyItemChanged(position)
    }

    override fun onCheckCanDrop(
        draggingPosition: Int,
        dropPosition: Int
    ): Boolean {
        // With three clips and the add button, drops are allowed at positions 0 to 2 only.
        return dropPosition < itemCount - 1
    }

    override fun onCheckCanStartDrag(holder: RecyclerView.ViewHolder, position: Int, x: Int, y: Int): Boolean {
        // The last item, the add button, cannot be picked up.
        return position < items.size - 1
    }

    override fun onGetItemDraggableRange(holder: RecyclerView.ViewHolder, position: Int): ItemDraggableRange {
        // Limits dragging to positions 0 through itemCount-2, excluding the add button.
        return ItemDraggableRange(0, itemCount - 2)
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is VideoItem.Video -> 1
            is VideoItem.PlaceholderItem -> 2
        }
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        // A full rebind clears the drag visuals from every tile.
        notifyDataSetChanged()
    }

    /**
     * No notify call is made here, so visible tiles keep their selected look until they are bound
     * again.
     */
    fun consumeSelectedIds(): List<Long> {
        return selectedClips.map { it.id }
            .also { selectedClips.clear() }
    }

    /**
     * Membership is decided by VideoClip equality. Only this position is rebound.
     */
    fun toggleSelection(position: Int, videoClip: VideoClip) {
        if (selectedClips.contains(videoClip)) {
            selectedClips.remove(videoClip)
        } else {
            selectedClips.add(videoClip)
        }
        notifyItemChanged(position)
    }

    /**
     * Positions passed to the click callbacks are adapter positions read at click time.
     */
    interface ClipListener {
        fun onOrderChanged(orders: Map<Long, Int>)
        fun onClipClicked(adapterPosition: Int, clip: VideoClip)
        fun onClipLongPressed(adapterPosition: Int, clip: VideoClip)
        fun onAddClicked()
    }
}
