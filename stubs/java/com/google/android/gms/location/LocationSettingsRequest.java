// Stand-in for Google Play services location (com.google.android.gms.location): the location
// requests whose settings are to be checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {
    private final List<LocationRequest> locationRequests;
    private final boolean alwaysShow;

    private LocationSettingsRequest(List<LocationRequest> locationRequests, boolean alwaysShow) {
        this.locationRequests = Collections.unmodifiableList(new ArrayList<>(locationRequests));
        this.alwaysShow = alwaysShow;
    }

    public static final class Builder {
        private final List<LocationRequest> locationRequests = new ArrayList<>();
        private boolean alwaysShow;

        public Builder addLocationRequest(LocationRequest request) {
            if (request != null) {
                locationRequests.add(request);
            }
            return this;
        }

        /** Whether the settings dialog must be shown (no "never" button). */
        public Builder setAlwaysShow(boolean show) {
            alwaysShow = show;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(locationRequests, alwaysShow);
        }
    }
}
