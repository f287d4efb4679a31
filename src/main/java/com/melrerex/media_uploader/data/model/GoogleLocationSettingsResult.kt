/*
 * Possible results of a location-settings check, as a closed set of three cases.
 */
package com.melrerex.media_uploader.data.model

import com.google.android.gms.common.api.ApiException

sealed class GoogleLocationSettingsResult {
    object Success : GoogleLocationSettingsResult()
    /**
     * Carries the Google Play services ApiException, not the app's own model ApiException of the
     * same name.
     */
    data class ResolutionRequired(val apiException: ApiException) : GoogleLocationSettingsResult()
    object SettingsChangeUnavailable : GoogleLocationSettingsResult()
}
