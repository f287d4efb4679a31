/*
 * Bottom sheet for editing one virtual-tour link of a listing. Its arguments live in a Bundle, so
 * Conductor can rebuild it through the Bundle constructor; the convenience constructor packs them
 * and sets the target controller. On save, the input is checked, any previous link is deleted, and
 * then the new one is written. On success the target gets the new link and the sheet closes. On
 * failure the target gets whatever url holds at that point and an alert explains why. The keyboard
 * is shown each time the view attaches and hidden when the view is destroyed.
 */
package com.melrerex.media_uploader.ui.main.vt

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
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.hideKeyboard
import com.melrerex.media_uploader.util.parseNetworkErrorMessage
import com.melrerex.media_uploader.util.showKeyboard
import com.uber.autodispose.autoDispose
import io.reactivex.Completable
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils

class UrlBottomSheetController : BaseController {

    @Inject
    lateinit var dataManager: HarRepository

    /**
     * Set by onContextAvailable; saveUrl uses it for both the delete call and the update call.
     */
    @Inject
    lateinit var vtDataManager: VirtualTourRepository

    private val title: TextView by bindView(R.id.title)
    private val closeButton: ImageView by bindView(R.id.close_button)
    private val urlText: EditText by bindView(R.id.url_text)
    private val saveButton: TextView by bindView(R.id.save_button)

    // Args
    private val mlsNumber: String
    private val index: Int
    /**
     * Mutable because it is cleared to "" once the old link's delete completes, so a later failure
     * reports an empty link to the target, and a retry skips the delete.
     */
    private var url: String

    constructor(
        mlsNumber: String,
        index: Int,
        url: String,
        targetController: VirtualTourDetailsController
    ) : this(
        bundleOf(
            MLS_NUMBER to mlsNumber,
            INDEX to index,
            URL to url
        )
    ) {
        // saveUrl casts the target to VirtualTourDetailsController in both result handlers, so the
        // target has to be that type.
        setTargetController(targetController)
    }

    /**
     * A Bundle missing MLS_NUMBER or URL throws at the !!, while a missing INDEX silently reads as
     * 0.
     */
    constructor(args: Bundle?): super(args) {
        this.mlsNumber = args?.getString(MLS_NUMBER)!!
        this.index = args.getInt(INDEX)
        this.url = args.getString(URL)!!
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.vt_controller_details_url_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View) {
        title.setText(
            when (index) {
                1 -> R.string.vt_details_link_1_title
                2 -> R.string.vt_details_link_2_title
                else -> -1
            }
        )

        closeButton.setOnClickListener {
            router.popCurrentController()
        }

        // The current link is prefilled, so saving it unchanged still runs the delete and then the
        // update.
        urlText.setText(url)

        saveButton.setOnClickListener {
            saveUrl()
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        urlText.requestFocus()
        // Focus is requested every time, but the keyboard only when applicationContext is non-null.
        if (applicationContext != null) {
            showKeyboard(urlText)
        }
    }

    override fun onDestroyView(view: View) {
        // The keyboard is hidden while the view still exists, before the base class tears it down.
        hideKeyboard(view)
        super.onDestroyView(view)
    }

    @SuppressLint("CheckResult")
    private fun saveUrl() {
        // isUrlValid shows its own alert, so an invalid input just stops here.
        if (!isUrlValid()) {
            return
        }

        // Removing old url if needed
        val deleteCompletable =
            if (url.isNotBlank()) {
                vtDataManager.deleteVirtualTourLink(
                    mlsNumber,
                    index,
                    url
                )
            } else {
                // With no previous link, the chain goes straight on to the update.
                Completable.complete()
            }

        // This is the same trimmed text that isUrlValid accepted, so surrounding spaces never
        // reach the repository.
        val newUrl = urlText.text.toString().trim()
        val updatingCompletable = vtDataManager.updateVirtualTourLink(
            mlsNumber,
            index,
            newUrl
        )
        // The update starts only after the delete completes; a failed delete skips the update and
        // reaches the error handler. A deleted link is gone even if the update then fails.
        deleteCompletable.doOnComplete { url = "" }.andThen(updatingCompletable)
            .applyIOToUICompletable()
            .applyLoaderDialogCompletable(activity!!)
            .autoDispose(ControllerScopeProvider.from(this))
            .subscribe(
                {
                    (targetController as VirtualTourDetailsController).updateLink(index, newUrl)
                    // The sheet closes only on success; on error it stays open so the user can
                    // correct the input and save again.
                    router.popCurrentController()
                },
                {
                    (targetController as VirtualTourDetailsController).updateLink(index, url)
                    // If no message can be parsed from the error, the generic failure string is
                    // used instead.
                    val message =
                        parseNetworkErrorMessage(it) ?: getStringOrEmpty(R.string.vt_details_url_bottom_sheet_update_failed)
                    AlertDialog.Builder(activity as Context)
                        .setMessage(message)
                        .setPositiveButton(R.string.vt_details_url_bottom_sheet_dismiss, null)
                        .show()
                }
            )
    }

    private fun isUrlValid(): Boolean {
        val newUrl = urlText.text.toString().trim()
        @StringRes
        val messageId = when {
            newUrl.isBlank() -> R.string.vt_details_url_bottom_sheet_validation_blank
            // The link has to use the http or https scheme
            !StringUtils.startsWithAny(newUrl, "http://", "https://") ->
                R.string.vt_details_url_bottom_sheet_validation_url_format
            else -> 0
        }

        // A message id of 0 stands for no problem found, since the blank and scheme cases each set
        // a real string id.
        if (messageId != 0) {
            AlertDialog.Builder(activity as Context)
                .setMessage(messageId)
                .setPositiveButton(R.string.vt_details_url_bottom_sheet_dismiss, null)
                .show()
            return false
        }

        return true
    }

    /**
     * Injection goes through the host activity's component, so the activity has to be a
     * BaseActivity.
     */
    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    companion object {
        /**
         * Bundle keys, written by the convenience constructor and read back by the Bundle
         * constructor.
         */
        private const val MLS_NUMBER = "MLS_NUMBER"
        private const val INDEX = "INDEX"
        private const val URL = "URL"
    }
}
