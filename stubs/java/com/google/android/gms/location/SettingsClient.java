// Stand-in for Google Play services location (com.google.android.gms.location), a host program
// outside this build: the location settings check answers that the settings are satisfied.
package com.google.android.gms.location;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    SettingsClient(Context context) {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // Always succeeds and ignores the request; the library's check can fail with a
        // ResolvableApiException when the device settings need changing.
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
