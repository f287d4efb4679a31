/*
 * Shows the sign-in screen over a looping background video and signs the user in. The sign-in
 * button or the password field's done action runs performSignIn. It checks both fields, calls
 * dataManager.signIn and, on success, opens DashboardActivity and finishes the hosting activity;
 * failures go to handleSignInError for a dialog. The forgot-password link pushes
 * ForgotPasswordController onto the same router. The video is set up once per view, then started
 * and stopped with attach and detach.
 */
package com.melrerex.media_uploader.ui.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerEvent
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.viewbinding.bindView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.main.DashboardActivity
import com.melrerex.media_uploader.ui.main.TextureVideoView
import com.melrerex.media_uploader.util.applyIOToUISingle
import com.melrerex.media_uploader.util.applyLoaderDialogSingle
import com.melrerex.media_uploader.util.logNetworkError
import com.melrerex.media_uploader.util.parseNetworkErrorMessage
import com.jakewharton.rxbinding3.widget.editorActions
import com.uber.autodispose.AutoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils

class SignInController : BaseController() {

    /**
     * Injected in onContextAvailable through the hosting BaseActivity's component, and used only
     * by performSignIn.
     */
    @Inject lateinit var dataManager: HarRepository

    private val videoView: TextureVideoView by bindView(R.id.video_view)
    private val usernameText: TextView by bindView(R.id.username_text)
    private val passwordText: TextView by bindView(R.id.password_text)
    private val signInButton: ImageView by bindView(R.id.sign_in_button)
    private val forgotPasswordLinkText: TextView by bindView(R.id.forgot_password_link)

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.login_controller, container, false)
    }

    override fun onViewCreated(view: View) {
        // Loads the bundled login_background.mp4 asset. The !! makes this throw if
        // applicationContext or its assets are null.
        val videoFile = applicationContext?.assets?.openFd("login_background.mp4")!!
        videoView.setDataSource(videoFile)
        videoView.play()
        videoView.setLooping(true)

        signInButton.setOnClickListener { performSignIn() }
        forgotPasswordLinkText.setOnClickListener {
            // Both push and pop use a horizontal change handler, so the forgot-password screen
            // slides in and slides back out when popped.
            router.pushController(RouterTransaction.with(ForgotPasswordController()).pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler()))
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Only the password field's done action signs in. It is resubscribed on each attach
        // because this scope ends at the matching detach.
        passwordText.editorActions()
            .filter(DoneActionFilter.INSTANCE)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(ControllerScopeProvider.from(this)))
            .subscribe { performSignIn() }

        // Playback restarts here and stops in onDetach, so the video runs only between those two calls.
        videoView.play()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        videoView.stop()
    }

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    private fun handleSignInError(error: Throwable) {
        // A parsed message that is null or blank, such as "  ", is logged and replaced by the
        // generic sign_in_failed text. Any other parsed message is shown as is.
        val errorMessage = error.parseNetworkErrorMessage()

        val buildErrorMessage = if (errorMessage == null || errorMessage.isBlank()) {
            error.logNetworkError()
            getStringOrEmpty(R.string.sign_in_failed)
        } else {
            errorMessage
        }

        AlertDialog.Builder(activity as Context)
            .setMessage(buildErrorMessage)
            .setPositiveButton(R.string.sign_in_dismiss, null)
            .show()
    }

    private fun performSignIn() {
        if (!validateCredentials()) {
            return
        }

        // The scope is DESTROY_VIEW, so the request survives a detach. On success the hosting
        // activity is finished, so going back from the dashboard does not return to this screen.
        dataManager.signIn(usernameText.text.toString(), passwordText.text.toString(), true)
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
            .subscribe({
                startActivity(DashboardActivity.createIntent(applicationContext!!))
                activity?.finish()
            }, ::handleSignInError)
    }

    private fun validateCredentials(): Boolean {
        // Username is checked before password, so when both are blank only the username-missing
        // message is shown. 0 means both checks passed.
        val errorStringId =
            if (StringUtils.isBlank(usernameText.text)) {
                R.string.sign_in_username_missing
            } else if (StringUtils.isBlank(passwordText.text)) {
                R.string.sign_in_password_missing
            } else {
                0
            }

        return if (errorStringId != 0) {
            AlertDialog.Builder(activity as Context)
                .setMessage(errorStringId)
                .setPositiveButton(R.string.sign_in_dismiss, null)
                .show()
            false
        } else {
            true
        }
    }
}
