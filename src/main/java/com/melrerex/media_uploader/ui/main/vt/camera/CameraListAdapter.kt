/*
 * Lists registered cameras with their serial number and a formatted registration date, and
 * optionally lets the user pick one through radio buttons. The selection is held as a single item
 * reference, compared with ==, and each change rebinds the whole list so that only the matching
 * row stays checked. Delete taps are forwarded to CameraClickListener. The list only changes when
 * updateItems supplies a new one, which also drops a selection that is no longer present.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.util.setShown
import org.threeten.bp.format.DateTimeFormatter

class CameraListAdapter(
    items: List<RegisteredCamera>,
    private val selectable: Boolean,
    private var selectedItem: RegisteredCamera?,
    private val listener: CameraClickListener,
) : RecyclerView.Adapter<CameraListAdapter.CameraViewHolder>() {

    /**
     * This is a var so that updateItems can swap the list that every holder reads through
     * items[adapterPosition].
     */
    private var items = items

    inner class CameraViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * These getters call findViewById on every access instead of caching the views.
         */
        private val cardView: CardView
            get() = itemView.findViewById(R.id.card_view)
        private val nameText: TextView
            get() = itemView.findViewById(R.id.name_text)
        private val dateText: TextView
            get() = itemView.findViewById(R.id.date_text)
        private val deleteButton: ImageView
            get() = itemView.findViewById(R.id.delete_button)
        private val radioButton: RadioButton
            get() = itemView.findViewById(R.id.radio_button)

        /**
         * One listener per holder, reused across binds. It looks up the item by the holder's
         * current adapterPosition when fired.
         */
        private val checkedListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                updateSelection(items[adapterPosition])
            }
        }

        init {
            // Delete is wired whether or not the list is selectable. The adapter does not remove
            // the row itself, so the deletion only appears once updateItems is called.
            deleteButton.setOnClickListener {
                listener.onDeleteCameraClicked(items[adapterPosition])
            }
            // When the list is not selectable, the card gets no click handler and the radio button
            // is hidden in bind.
            if (selectable) {
                cardView.setOnClickListener {
                    updateSelection(items[adapterPosition])
                }
            }
        }

        fun bind(position: Int) {
            val item = items[position]
            nameText.text = item.serialNumber
            dateText.text = itemView.context.getString(
                R.string.vt_registered_cameras_item_date,
                item.date.format(DateTimeFormatter.ofPattern("MMMM d, yyyy"))
            )
            radioButton.setShown(selectable)
            // Detaching the listener first stops the programmatic isChecked change on a recycled
            // holder from calling updateSelection, and so notifyDataSetChanged, in the middle of
            // binding.
            radioButton.setOnCheckedChangeListener(null)
            // Any item equal to selectedItem by == is checked, so two equal items would both show
            // as selected.
            radioButton.isChecked = item == selectedItem
            radioButton.setOnCheckedChangeListener(checkedListener)
        }
    }

    private fun updateSelection(camera: RegisteredCamera) {
        selectedItem = camera
        // Rebinding every row unchecks the previously selected one, which is how only one radio
        // button stays checked.
        notifyDataSetChanged()
    }

    /**
     * Returns null when nothing has been picked, or after updateItems removed the picked camera.
     */
    fun getSelectedItem() = selectedItem

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.vt_controller_registered_cameras_item, parent, false)
        return CameraViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CameraViewHolder, position: Int) {
        holder.bind(position)
    }

    fun updateItems(items: List<RegisteredCamera>) {
        this.items = items
        // Membership uses ==, so a selected camera missing from the new list clears the selection.
        // A null selection simply stays null.
        if (!items.contains(selectedItem)) {
            selectedItem = null
        }
        notifyDataSetChanged()
    }

    interface CameraClickListener {
        fun onDeleteCameraClicked(camera: RegisteredCamera)
    }
}
