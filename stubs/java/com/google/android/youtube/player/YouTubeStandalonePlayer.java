// Stand-in for the unserved YouTube Android Player API (com.google.android.youtube.player): builds
// the intent that opens a video in the YouTube app.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {
    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
            int timeMillis, boolean autoplay, boolean lightboxMode) {
        // The activity and developerKey are ignored and a watch URL is opened (5500 ms gives
        // "&t=5s"); the library's intent starts the YouTube app's standalone player with the key.
        String url = "https://www.youtube.com/watch?v=" + Uri.encode(videoId)
                + (timeMillis > 0 ? "&t=" + (timeMillis / 1000) + "s" : "");
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setPackage("com.google.android.youtube")
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode);
    }
}
