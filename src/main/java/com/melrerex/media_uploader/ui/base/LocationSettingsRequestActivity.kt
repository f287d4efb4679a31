/*
 * Runs as an untouchable helper screen that checks whether the device location settings meet the
 * location request passed in its intent. If they don't, it shows the system dialog for changing
 * them. It returns RESULT_OK only when the settings are already met or the user accepts the
 * change. Every other path finishes without setting a result, so the caller gets the default
 * RESULT_CANCELED. Request code 1001 links the resolution dialog started in onNewIntent to the
 * handling in onActivityResult.
 */
package com.melrerex.media_uploader.ui.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.WindowManager
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.model.GoogleLocationSettingsResult
import com.melrerex.media_uploader.util.applyIOToUISingle
import com.melrerex.media_uploader.util.disposeIfNeeded
import com.melrerex.media_uploader.util.logNetworkError
import com.uber.autodispose.AutoDispose.autoDisposable
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import timber.log.Timber

class LocationSettingsRequestActivity : BaseActivity() {
    /**
     * Kept so onDestroy can dispose the check even though the lifecycle scope also disposes it.
     */
    private var locationDisposable: Disposable? = null

    @Inject
    lateinit var dataManager: HarRepository

    companion object {
        /**
         * The request travels as a parcelable extra under the key that onNewIntent reads back.
         */
        fun createIntent(context: Context, request: LocationRequest) =
            Intent(context, LocationSettingsRequestActivity::class.java)
                .putExtra("LOCATION_REQUEST", request)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        component.injectLocationSettingsRequestActivity(this)

        // The window ignores touches, so taps pass through to whatever lies beneath while the
        // check and dialog run.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        // Handles the launching intent through the same path as later intents delivered to this
        // activity.
        onNewIntent(intent)
    }

    override fun onDestroy() {
        disposeIfNeeded(locationDisposable)
        super.onDestroy()
    }

    @SuppressLint("MissingPermission")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val locationRequest = intent.getParcelableExtra<LocationRequest>("LOCATION_REQUEST")
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)
        // Asks the settings dialog to be shown whenever a resolution is needed.
        builder.setAlwaysShow(true)
        val request = builder.build()
        // Each call replaces the stored disposable with the subscription for the newest intent.
        locationDisposable = dataManager.checkLocationSettings(request)
            .applyIOToUISingle()
            .`as`(autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe(
                { result ->
                    when (result) {
                        is GoogleLocationSettingsResult.Success -> {
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            Timber.i("All location settings are satisfied.")
                            // Only this branch and an accepted dialog report success to the
                            // caller.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                        is GoogleLocationSettingsResult.ResolutionRequired -> {
                            Timber.i("Location settings are not satisfied. " +
                                    "Show the user a dialog to upgrade location settings ")
                            // The request code must match the one checked in onActivityResult, or
                            // the dialog's answer is passed to the superclass instead.
                            try {
                                // Cast to a resolvable exception.
                                val resolvable = result.apiException as ResolvableApiException
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(
                                    this,
                                    1001
                                )
                            } catch (sendEx: IntentSender.SendIntentException) {
                                Timber.i("PendingIntent unable to execute request.")
                                // Finishing without a result leaves the caller with
                                // RESULT_CANCELED.
                                finish()
                            }

                        }
                        is GoogleLocationSettingsResult.SettingsChangeUnavailable -> {
                            Timber.i("Location settings are inadequate, and cannot be " +
                                    "fixed here. Dialog not created.")
                            finish()
                        }
                    }
                },
                { exception ->
                    logNetworkError(exception)
                    // Any error in the check also ends the screen without a result.
                    finish()
                }
            )
    }

    // When the user finishes the Location Settings Dialog, this gets called
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only answers from the dialog started in onNewIntent are handled here.
        if (requestCode == 1001) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Timber.i("User agreed to make required location settings changes.")
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                Activity.RESULT_CANCELED -> {
                    Timber.i("User chose not to make required location settings changes.")
                    // No result is set, so the caller sees the default RESULT_CANCELED.
                    finish()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
