// Stand-in for the unserved YouTube Android Player API, AndroidX fragment variant
// (com.google.android.youtube.player.YouTubePlayerFragmentX): an empty player area. initialize()
// reports success to the listener at once with a player that keeps what it is told (the cued
// video, the fullscreen-button flag, the playback listener); the video itself is played by the
// YouTube app, which is not part of this build, so no playback events follow.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;

public class YouTubePlayerFragmentX extends Fragment implements YouTubePlayer.Provider {
    private final Player player = new Player();
    private boolean restored;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, player, restored);
    }

    private static final class Player implements YouTubePlayer {
        String videoId;
        boolean showFullscreenButton = true;
        PlaybackEventListener playbackEventListener;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void play() {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            showFullscreenButton = show;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackEventListener = listener;
        }
    }
}
