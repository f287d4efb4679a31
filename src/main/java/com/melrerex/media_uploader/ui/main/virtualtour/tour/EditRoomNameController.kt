/*
 * Lets the user edit a room name in a text field while a list below suggests matching names from
 * the repository's room-name stream. Tapping a suggestion copies it into the field, and Done
 * passes the field's text to the target EditPhotoController and pops this screen. The starting
 * name travels in the args bundle under "ROOM_NAME", so the controller can be rebuilt from the
 * bundle alone. Text changes and repository emissions both feed filterRoomNames, which reads the
 * cached allRoomNames and replaces the adapter's items.
 */
package com.melrerex.media_uploader.ui.main.virtualtour.tour

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.applyIOToUIObservable
import com.melrerex.media_uploader.util.hideKeyboard
import com.melrerex.media_uploader.util.logNetworkError
import com.melrerex.media_uploader.util.showKeyboard
import com.jakewharton.rxbinding3.widget.textChanges
import com.uber.autodispose.AutoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject

class EditRoomNameController : BaseController, TextCallback {
  @Inject lateinit var vtDataManager: VirtualTourRepository

  private val toolbar: Toolbar by bindView(R.id.toolbar)
  private val nameText: EditText by bindView(R.id.name_text)
  private val doneButton: TextView by bindView(R.id.done_button)
  private val recyclerView: RecyclerView by bindView(R.id.recycler_view)

  /**
   * Holds the latest list emitted by observeRoomNames; until the first emission it is empty, so
   * any filtering shows nothing.
   */
  private var allRoomNames: List<String> = emptyList()

  /**
   * Read once from the args; a null bundle or missing key gives "".
   */
  private val initialRoomName: String
  private var adapter: RoomNameAdapter? = null

  constructor(bundle: Bundle?) : super(bundle) {
    initialRoomName = bundle?.getString("ROOM_NAME") ?: ""
  }

  /**
   * The target must be an EditPhotoController, because Done casts it to that type.
   */
  constructor(
      roomName: String,
      targetController: EditPhotoController,
  ) : this(bundleOf("ROOM_NAME" to roomName)) {
    // Conductor keeps this as the target controller, which Done later reads back and casts.
    setTargetController(targetController)
  }

  /**
   * A null or blank query clears the list rather than showing every name; otherwise it does a
   * case-insensitive substring match on the trimmed query, e.g. " kit" keeps "Kitchen" and
   * "Kitchenette" but drops "Bath".
   */
  private fun filterRoomNames(searchText: String?) {
    val filtered =
        if (searchText.isNullOrBlank()) emptyList()
        else allRoomNames.filter { it.contains(searchText.trim(), ignoreCase = true) }
    // The adapter is null until onViewCreated builds it, and any call before that changes nothing.
    adapter?.setItems(filtered)
  }

  override fun injectDependencies(context: Context) {
    (activity as BaseActivity).component.inject(this)
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.vt_controller_edit_photo_room_name, container, false)
  }

  override fun onViewCreated(view: View) {
    toolbar.setNavigationOnClickListener { activity!!.onBackPressed() }

    // Each text change re-filters, and both subscriptions are disposed with the controller's
    // lifecycle through AutoDispose.
    nameText
        .textChanges()
        .observeOn(AndroidSchedulers.mainThread())
        .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
        .subscribe { query ->
          if (query.trim().isNotEmpty()) {
            filterRoomNames(query.toString())
          } else {
            filterRoomNames(null)
          }
        }

    // The raw, untrimmed field text is what setRoomName receives.
    doneButton.setOnClickListener {
      view.hideKeyboard()
      (targetController as EditPhotoController).setRoomName(nameText.text.toString())
      router.popCurrentController()
    }
    nameText.setText(initialRoomName)

    // The controller itself is the TextCallback, so a tapped suggestion comes back through onText.
    adapter = RoomNameAdapter(emptyList(), listener = this)
    recyclerView.adapter = adapter

    vtDataManager
        .observeRoomNames()
        .applyIOToUIObservable()
        .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
        .subscribe(
            {
              allRoomNames = it
              // Re-applies whatever is typed to the newly arrived names, so the list matches the
              // field.
              filterRoomNames(nameText.text.toString())
            },
            { e -> logNetworkError(e) },
        )
  }

  @SuppressLint("CheckResult")
  override fun onViewAttached(view: View) {
    super.onViewAttached(view)

    nameText.requestFocus()
    // activity?.run skips showing the keyboard when no activity is attached.
    activity?.run { nameText.showKeyboard() }
  }

  override fun onText(text: String) {
    // Replacing the text fires the textChanges subscription, so the list re-filters to names
    // containing the chosen one.
    nameText.setText(text)
  }

  override fun onViewDetached(view: View) {
    view.hideKeyboard()
    super.onViewDetached(view)
  }

  class RoomNameAdapter(
      private var items: List<String>,
      private val listener: TextCallback,
  ) : RecyclerView.Adapter<RoomNameAdapter.RoomNameViewHolder>() {

    inner class RoomNameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      private val roomNameText: TextView = itemView.findViewById(R.id.room_name_text)

      init {
        // layoutPosition is read at click time, so the index matches the row's current binding
        // rather than its creation-time position.
        itemView.setOnClickListener { listener.onText(items[layoutPosition]) }
      }

      fun bind(position: Int) {
        val item = items[position]
        roomNameText.text = item
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomNameViewHolder {
      return RoomNameViewHolder(
          LayoutInflater.from(parent.context)
              .inflate(R.layout.vt_controller_edit_photo_room_name_item, parent, false)
      )
    }

    override fun onBindViewHolder(holder: RoomNameViewHolder, position: Int) {
      holder.bind(position)
    }

    override fun getItemCount(): Int {
      return items.size
    }

    fun setItems(newItems: List<String>) {
      items = newItems
      // The whole list is swapped without diffing, hence the full refresh.
      notifyDataSetChanged()
    }
  }
}
