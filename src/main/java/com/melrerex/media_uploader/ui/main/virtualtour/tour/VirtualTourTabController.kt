/*
 * Shows one virtual tour floor's photos in a list that can be reordered by long-press drag, with
 * an add-button item at the end. The floor arrives through the bundle or later through setFloor.
 * Both copy its photos into a local list that refreshPhotos sorts by order and turns into adapter
 * items. onViewCreated builds the adapter and drag manager, and onViewAttached fills the list.
 * Add, edit and reorder callbacks from the adapter are forwarded to the target controller, which
 * must be a VirtualTourBuilderController.
 */
package com.melrerex.media_uploader.ui.main.virtualtour.tour

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.viewbinding.bindView
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.ListingVirtualTourFloor
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhoto
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.view.AutoFitRecyclerView
import com.melrerex.media_uploader.ui.main.vt.RoomConnectionController
import com.melrerex.media_uploader.util.setShown
import timber.log.Timber

/** displays tour contents, allows user to edit and reorder photos */
class VirtualTourTabController : BaseController, TourPhotosAdapter.TourActionListener {

  constructor(mlsNumber: String, virtualTourFloor: ListingVirtualTourFloor): this(bundleOf(
      "MLS_NUMBER" to mlsNumber, "VIRTUAL_TOUR_FLOOR" to virtualTourFloor))

  constructor(bundle: Bundle?) : super(bundle) {
    bundle?.getString("MLS_NUMBER")!!
    // Throws if the bundle holds no floor; photos are then copied so local sorting never mutates
    // the floor's list.
    floor = bundle.getParcelable<ListingVirtualTourFloor>("VIRTUAL_TOUR_FLOOR")!!

    photos = floor.photos.toMutableList()
  }

  private val orderNotice: TextView by bindView(R.id.order_notice)

  private val recyclerView: AutoFitRecyclerView by bindView(R.id.recycler_view)

  private val harTourRoomConnectionLabel: TextView by bindView(R.id.har_tour_room_connection_label)

  private val harTourRoomConnectionButton: TextView
      by bindView(R.id.har_tour_room_connection_button)

  private var photos: MutableList<ListingVirtualTourPhoto> = mutableListOf()

  private lateinit var floor: ListingVirtualTourFloor

  private var photoItems: MutableList<VirtualTourPhotosAdapterItem> = mutableListOf()

  private var adapter: TourPhotosAdapter? = null

  private var itemManager: RecyclerViewDragDropManager? = null
  private var recyclerAdapter: RecyclerView.Adapter<*>? = null

  private fun refreshPhotos() {
    // Sorts in place, so the local list itself stays in display order.
    photos.sortBy { it.order }

    // The reorder hint only makes sense with two or more photos.
    orderNotice.setShown(photos.size > 1)

    // The add button always comes last, so three photos give four items.
    photoItems = (photos.map { VirtualTourPhotosAdapterItem.Photo(it) } + VirtualTourPhotosAdapterItem.AddButtonItem)
            .toMutableList()
    Timber.d(photoItems.toString())

    // The adapter is null before onViewCreated; the whole list is redrawn because items are
    // replaced wholesale.
    adapter?.items = photoItems
    adapter?.notifyDataSetChanged()
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.vt_controller_builder_tab, container, false)
  }

  /**
   * Throws ClassCastException if the target is missing or of another type.
   */
  override fun addPhoto() {
    (targetController as VirtualTourBuilderController).launchCamera()
  }

  override fun onViewCreated(view: View) {
    harTourRoomConnectionButton.setOnClickListener {
      // If there is no target controller, the click does nothing.
      targetController
          ?.router
          ?.pushController(RouterTransaction.with(RoomConnectionController())
              .pushChangeHandler(VerticalChangeHandler())
              .popChangeHandler(VerticalChangeHandler()))
    }

    recyclerView.setHasFixedSize(true)

    // drag & drop manager
    itemManager = RecyclerViewDragDropManager()
    // Drag starts only after a 500 ms long press, never on plain movement; the dragged item is
    // drawn at 80% opacity and 1.2x scale.
    itemManager!!.apply {
      setInitiateOnLongPress(true)
      setInitiateOnMove(false)
      setLongPressTimeout(500)
      setDragStartItemAnimationDuration(250)
      setDraggingItemAlpha(0.8f)
      setDraggingItemScale(1.2f)
    }

    // adapter
    adapter = TourPhotosAdapter(photoItems, this)
    // The RecyclerView gets the wrapped adapter, not TourPhotosAdapter, so the drag manager can
    // track item moves.
    recyclerAdapter = itemManager!!.createWrappedAdapter(adapter!!)

    // set UI
    recyclerView.adapter = recyclerAdapter

    itemManager!!.attachRecyclerView(recyclerView)
  }

  override fun updatePhotoOrder(orderMap: Map<Long, Int>) {
    // getValue throws if any photo id is missing from the map. The local photos list is left
    // unchanged here.
    val reorderedPhotos = photos
        .map { it.copy(order = orderMap.getValue(it.id)) }
        .toMutableList()

    (targetController as VirtualTourBuilderController).onPhotosMoved(reorderedPhotos)
  }

  override fun onDestroyView(view: View) {
    // Frees the drag manager's hold on the view before the view is torn down.
    itemManager?.release()
    super.onDestroyView(view)
  }

  fun setFloor(floor: ListingVirtualTourFloor) {
    this.floor = floor
    photos = floor.photos.toMutableList()

    // refreshPhotos touches bound views, so it runs only while a view is attached; otherwise
    // onViewAttached refreshes later.
    if (isAttached && !isBeingDestroyed) {
      refreshPhotos()
    }
  }

  override fun onViewAttached(view: View) {
    super.onViewAttached(view)
    refreshPhotos()
  }

  override fun openPhotoEditor(virtualTourPhoto: ListingVirtualTourPhoto) {
    (targetController as VirtualTourBuilderController).openPhotoEditor(virtualTourPhoto)
  }
}
