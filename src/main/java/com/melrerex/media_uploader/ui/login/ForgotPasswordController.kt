/*
 * Lets a user ask for a password reset by username. Tapping the submit image or the keyboard
 * action passed by DoneActionFilter runs requestPasswordReset, which checks the field first and
 * then calls dataManager.resetPassword. The response text or the error text is then shown in an
 * alert dialog. dataManager is injected in onContextAvailable, and both handlers rely on it
 * already being set.
 */
package com.melrerex.media_uploader.ui.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bluelinelabs.conductor.autodispose.ControllerEvent
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.util.applyIOToUISingle
import com.melrerex.media_uploader.util.applyLoaderDialogSingle
import com.jakewharton.rxbinding3.widget.editorActions
import com.uber.autodispose.AutoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils

class ForgotPasswordController : BaseController() {

    /**
     * Filled by the activity component in onContextAvailable. Because it is lateinit, reading it
     * before that throws.
     */
    @Inject
    lateinit var dataManager: HarRepository

    private val usernameText: TextView by bindView(R.id.username_text)
    private val submitButton: ImageView by bindView(R.id.submit_button)

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.login_controller_forgot_password, container, false)
    }

    override fun onViewCreated(view: View) {
        submitButton.setOnClickListener { requestPasswordReset() }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // This is subscribed on each attach because the scope from
        // ControllerScopeProvider.from(this) disposes the stream at the matching detach. A fresh
        // subscription is needed each time the view comes back.
        usernameText.editorActions()
            .filter(DoneActionFilter.INSTANCE)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
            .subscribe { requestPasswordReset() }
    }

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    private fun requestPasswordReset() {
        if (!validateUsername()) {
            return
        }

        // The scope is DESTROY_VIEW rather than detach, so a request in flight keeps running while
        // the controller is only detached. It is disposed once its view is destroyed.
        dataManager.resetPassword(usernameText.text.toString())
            .applyIOToUISingle()
            .applyLoaderDialogSingle(activity)
            .`as`(
                AutoDispose.autoDisposable(
                    ControllerScopeProvider.from(
                        this,
                        ControllerEvent.DESTROY_VIEW
                    )
                )
            )
            .subscribe({ message ->
                AlertDialog.Builder(activity as Context)
                    .setMessage(message)
                    .setPositiveButton(R.string.forgot_password_dismiss, null)
                    .show()
            }, { error ->
                AlertDialog.Builder(activity as Context)
                    .setMessage(error.message)
                    .setPositiveButton(R.string.forgot_password_dismiss, null)
                    .show()
            })
    }

    private fun validateUsername(): Boolean {
        // 0 stands for no error. For a username of only spaces, isBlank is true, so the
        // missing-username message is picked instead.
        val errorStringId =
            if (StringUtils.isBlank(usernameText.text)) {
                R.string.forgot_password_username_missing
            } else {
                0
            }

        return if (errorStringId != 0) {
            AlertDialog.Builder(activity as Context)
                .setMessage(errorStringId)
                .setPositiveButton(R.string.forgot_password_dismiss, null)
                .show()
            false
        } else {
            true
        }
    }
}
