/*
 * Shows the room connection details screen. It inflates its layout into the router's container and
 * sends taps on the toolbar's navigation button to the activity's back handling.
 */
package com.melrerex.media_uploader.ui.main.vt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.ui.base.BaseController

class RoomConnectionController : BaseController() {

    private val toolbar: Toolbar by bindView(R.id.toolbar)

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // attachToRoot is false because Conductor adds the returned view to the container itself.
        return inflater.inflate(R.layout.vt_controller_details_room_connection, container, false)
    }

    override fun onViewCreated(view: View) {
        // Defers to the activity's back handling; the tap does nothing when activity is null.
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }
}
