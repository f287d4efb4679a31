// Stand-in for the unserved-here Firebase Cloud Messaging service base
// (com.google.firebase.messaging.FirebaseMessagingService): Firebase's servers and Play services
// are outside this build, so nothing delivers pushes; it is a plain Service whose callbacks the
// app overrides (and tests may call).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** A push message arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The registration token changed. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
