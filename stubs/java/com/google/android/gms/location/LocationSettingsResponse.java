// Stand-in for Google Play services location (com.google.android.gms.location): the answer of a
// successful location settings check.
package com.google.android.gms.location;

/**
 * Carries no settings states, unlike the library's response, which reports them through
 * getLocationSettingsStates().
 */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
