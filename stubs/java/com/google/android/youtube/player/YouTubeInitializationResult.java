// Stand-in for the unserved YouTube Android Player API (com.google.android.youtube.player): why a
// player could not be initialised.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    INTERNAL_ERROR;

    /** Only a missing YouTube app can be fixed by the user (by installing it). */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // Shows just the constant's name with an OK button, not the library's dialog that offers
        // to install or update the YouTube app.
        return new AlertDialog.Builder(activity)
                .setMessage(toString())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
