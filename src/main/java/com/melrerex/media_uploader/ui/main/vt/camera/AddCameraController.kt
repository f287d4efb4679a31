/*
 * Shows a form for entering a camera serial number and stores it as a RegisteredCamera stamped
 * with the current local time. Save runs validateInput first, and only a non-blank trimmed serial
 * reaches the repository, after which the controller pops itself. The repository is injected in
 * onContextAvailable and must be in place before the save button is tapped. The keyboard is opened
 * on attach and hidden when the view is destroyed, so it never outlives this screen.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.hideKeyboard
import com.melrerex.media_uploader.util.showKeyboard
import javax.inject.Inject
import org.threeten.bp.LocalDateTime

class AddCameraController(bundle: Bundle?) : BaseController(bundle) {

    /**
     * This field is filled by onContextAvailable; because it is lateinit, a save before injection
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var vtDataManager: VirtualTourRepository

    private val closeButton: ImageView by bindView(R.id.close_button)
    private val serialNumberText: EditText by bindView(R.id.serial_number_text)
    private val saveButton: TextView by bindView(R.id.save_button)

    /**
     * Passes an empty argument bundle and registers the given controller as Conductor's target
     * controller.
     */
    constructor(targetController: RegisteredCamerasController) : this(bundleOf()) {
        setTargetController(targetController)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(
            R.layout.vt_controller_registered_cameras_add_new_bottom_sheet,
            container,
            false
        )
    }

    override fun onViewCreated(view: View) {
        closeButton.setOnClickListener {
            router.popCurrentController()
        }
        saveButton.setOnClickListener { saveCamera() }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Autofocus the text field and show keyboard
        serialNumberText.requestFocus()
        // The keyboard is shown only when applicationContext is non-null; focus is requested either
        // way.
        applicationContext?.let { showKeyboard(serialNumberText) }
    }

    /**
     * The cast requires the host activity to be a BaseActivity; any other activity type throws
     * ClassCastException here.
     */
    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    override fun onDestroyView(view: View) {
        // Closes the keyboard that onAttach opened, so it does not stay visible once this view is
        // gone.
        view.hideKeyboard()
        super.onDestroyView(view)
    }

    @SuppressLint("CheckResult")
    private fun saveCamera() {
        if (!validateInput()) {
            return
        }

        // The text is trimmed the same way validateInput trims it, so "  AB12 " is saved as
        // "AB12".
        val serialNumber = serialNumberText.text.toString().trim()
        // The timestamp comes from the device clock in local time, with no zone attached.
        vtDataManager.saveRegisteredCamera(RegisteredCamera(serialNumber, LocalDateTime.now()))
        router.popCurrentController()
    }

    private fun validateInput(): Boolean {
        val serialNumber = serialNumberText.text.toString().trim()

        // Here 0 means "no error". The only check is blankness, so "   " trims to "" and selects
        // the blank message, while any other text yields 0.
        @StringRes val message = when {
            serialNumber.isBlank() -> R.string.vt_registered_cameras_add_new_bottom_sheet_validation_blank
            else -> 0
        }

        if (message == 0) {
            return true
        }

        // The dismiss button has a null listener, so tapping it only closes the dialog and leaves
        // the form open for correction.
        AlertDialog.Builder(activity as Context).apply {
            setMessage(message)
            setPositiveButton(R.string.vt_registered_cameras_add_new_bottom_sheet_dismiss, null)
            show()
        }

        return false
    }
}
