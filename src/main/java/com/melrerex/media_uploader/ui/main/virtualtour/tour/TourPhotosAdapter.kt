/*
 * Shows tour photos in a draggable list built on advrecyclerview's DraggableItemAdapter, with the
 * last position held out of dragging. Rows come from the sealed VirtualTourPhotosAdapterItem:
 * Photo maps to PHOTO and a PhotoViewHolder that shows the thumbnail, room name and upload status,
 * and AddButtonItem maps to ADD_BUTTON. Clicks are forwarded to TourActionListener. Each completed
 * move reorders items in place and reports a fresh 1-based order keyed by item id.
 */
package com.melrerex.media_uploader.ui.main.virtualtour.tour

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto
import com.melrerex.media_uploader.ui.main.virtualtour.tour.VirtualTourPhotosAdapterItem.AddButtonItem
import com.melrerex.media_uploader.ui.main.virtualtour.tour.VirtualTourPhotosAdapterItem.Photo
import com.melrerex.media_uploader.util.DrawableStateHelper
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.ColorFilterTransformation
import org.apache.commons.lang3.StringUtils
import kotterknife.bindView

class TourPhotosAdapter(
    var items: MutableList<VirtualTourPhotosAdapterItem>,
    var listener: TourActionListener?,
) : Adapter<ViewHolder>(), DraggableItemAdapter<ViewHolder> {
  interface TourActionListener {
    fun openPhotoEditor(photo: ListingVirtualTourPhoto)

    fun addPhoto()

    /**
     * Keys are item ids and values are 1-based positions.
     */
    fun updatePhotoOrder(orderByPhotoId: Map<Long, Int>)
  }

  companion object {
    const val PHOTO = 1
    const val ADD_BUTTON = 2
  }

  init {
    // Ids come from each item's id, so they must be unique across items for the drag library to
    // track moving rows.
    setHasStableIds(true)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    when (holder) {
      is PhotoViewHolder -> holder.bind(position)
      is AddButtonViewHolder -> {}
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val inflater: LayoutInflater = LayoutInflater.from(parent.context)
    return if (viewType == PHOTO) {
      PhotoViewHolder(inflater.inflate(R.layout.vt_tour_item_photo, parent, false))
    } else if (viewType == ADD_BUTTON) {
      AddButtonViewHolder(inflater.inflate(R.layout.vt_tour_item_add_button, parent, false))
    } else {
      // getItemViewType only returns PHOTO or ADD_BUTTON, so this branch is reached only for any
      // other type.
      throw RuntimeException("Item type unsupported.")
    }
  }

  inner class PhotoViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
    private val photo: ImageView by bindView(R.id.photo)
    private val roomNameText: TextView by bindView(R.id.room_name_text)
    private val statusText: TextView by bindView(R.id.status_text)
    private val overlay: View by bindView(R.id.overlay)

    init {
      itemView.setOnClickListener {
        // The cast holds because a PhotoViewHolder is only created for positions whose item is a
        // Photo.
        listener?.openPhotoEditor((items[layoutPosition] as Photo).virtualTourPhoto)
      }
    }

    fun bind(position: Int) {
      val context = itemView.context
      val item = items[position] as Photo
      val virtualTourPhoto: ListingVirtualTourPhoto = item.virtualTourPhoto
      // The thumbnail is scaled to fill the view, darkened with the dark_54 color filter, and
      // shows the placeholder while loading.
      Picasso.get()
          .load(virtualTourPhoto.thumbUrl)
          .fit()
          .centerCrop()
          .placeholder(R.drawable.placeholder_listing)
          .transform(
              ColorFilterTransformation(ResourcesCompat.getColor(
                  context.resources!!,
                  R.color.dark_54,
                  context.theme,
              ))
          )
          .into(photo)

      roomNameText.text =
          StringUtils.defaultIfBlank(virtualTourPhoto.name, context.getString(R.string.vt_build_tour_item_photo_unnamed_room))

      val statusRes: Int
      val iconRes: Int

      // Deleted is checked first, so a photo that is both deleted and uploaded shows as deleted.
      when {
        virtualTourPhoto.isDeleted -> {
          statusRes = R.string.vt_build_tour_item_photo_deleted
          iconRes = R.drawable.ic_error_circle_red
        }

        virtualTourPhoto.isUploaded -> {
          statusRes = R.string.vt_build_tour_item_photo_uploaded
          iconRes = R.drawable.ic_check_circle_azure
        }

        else -> {
          statusRes = R.string.vt_build_tour_item_photo_not_uploaded
          iconRes = R.drawable.ic_error_circle_red
        }
      }

      statusText.setText(statusRes)
      statusText.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)

      // Cleared on every bind so a recycled holder does not keep an earlier drag highlight.
      overlay.background = null
      dragState.run {
        // The overlay color changes only when the drag state was updated: red_pink_30 for the
        // active drag, transparent otherwise.
        if (isUpdated) {
          val backgroundColor: Int
          if (isActive) {
            backgroundColor = R.color.red_pink_30
            DrawableStateHelper.applyEmptyState(overlay.background)
          } else {
            backgroundColor = android.R.color.transparent
            isDragging()
          }

          overlay.setBackgroundColor(ContextCompat.getColor(overlay.context, backgroundColor))
        }
      }
    }
  }

  inner class AddButtonViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
    init {
      itemView.setOnClickListener { listener?.addPhoto() }
    }
  }

  override fun getItemViewType(position: Int): Int {
    val item: VirtualTourPhotosAdapterItem = items[position]
    return when (item) {
      is Photo -> PHOTO
      is AddButtonItem -> ADD_BUTTON
    }
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun getItemId(position: Int): Long {
    return items[position].id
  }

  override fun onCheckCanStartDrag(
      holder: ViewHolder,
      position: Int,
      x: Int,
      y: Int,
  ): Boolean {
    // The last position cannot start a drag; with 5 items, positions 0 to 3 can and position 4
    // cannot.
    return position < itemCount - 1
  }

  override fun onGetItemDraggableRange(holder: ViewHolder, position: Int): ItemDraggableRange {
    // Keeps dragged rows within 0 to itemCount - 2, so with 5 items nothing can be moved into slot
    // 4.
    return ItemDraggableRange(0, itemCount - 2)
  }

  override fun onMoveItem(fromPosition: Int, toPosition: Int) {
    // A target equal to itemCount is clamped to the last index; with 5 items a move to 5 becomes a
    // move to 4.
    if (toPosition == itemCount) {
      onMoveItem(fromPosition, toPosition - 1)
      return
    }

    // A same-position move returns before notifying or calling the listener.
    if (fromPosition == toPosition) {
      return
    }

    // Remove-then-insert shifts the rows between the two positions, e.g. [A, B, C, +] moving 0 to
    // 2 gives [B, C, A, +].
    val item = items.removeAt(fromPosition)

    items.add(toPosition, item)

    notifyItemMoved(fromPosition, toPosition)

    listener?.run {
      // Every item, the add button included, gets index + 1; for [B, C, A, +] that is B to 1, C to
      // 2, A to 3 and -4 to 4.
      val orderByPhotoId = items.withIndex().associate { (i, item) -> item.id to i + 1 }
      updatePhotoOrder(orderByPhotoId)
    }
  }

  override fun onCheckCanDrop(fromPosition: Int, toPosition: Int): Boolean {
    // A drop onto the last position is refused.
    return toPosition < items.size - 1
  }

  override fun onItemDragStarted(position: Int) {
    // Rebinds the picked-up row so it shows its drag state.
    notifyItemChanged(position)
  }

  override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
    // Rebinds every row once the drag ends so no drag highlight is left behind.
    notifyDataSetChanged()
  }
}
