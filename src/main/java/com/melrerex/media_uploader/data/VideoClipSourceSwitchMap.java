/*
 * Two lookup tables indexed by VideoClipSource ordinal: REMOTE_FIRST maps REMOTE to 1 and LOCAL to
 * 2, and LOCAL_FIRST maps them the other way round. Any other constant keeps the array default of
 * 0.
 */
package com.melrerex.media_uploader.data;

import com.melrerex.media_uploader.data.model.VideoClipSource;

/**
 * Ordinal lookup tables used by switches over {@link VideoClipSource}.
 */
public final class VideoClipSourceSwitchMap {
    public static final int[] REMOTE_FIRST = new int[VideoClipSource.values().length];
    public static final int[] LOCAL_FIRST;

    static {
        VideoClipSource remote = VideoClipSource.REMOTE;
        REMOTE_FIRST[remote.ordinal()] = 1;
        VideoClipSource local = VideoClipSource.LOCAL;
        REMOTE_FIRST[local.ordinal()] = 2;
        LOCAL_FIRST = new int[VideoClipSource.values().length];
        LOCAL_FIRST[local.ordinal()] = 1;
        LOCAL_FIRST[remote.ordinal()] = 2;
    }
}
