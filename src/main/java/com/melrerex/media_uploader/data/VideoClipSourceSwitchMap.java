package com.melrerex.media_uploader.data;

import com.melrerex.media_uploader.data.model.VideoClipSource;

/**
 * Ordinal lookup tables used by switches over {@link VideoClipSource}.
 */
public final class VideoClipSourceSwitchMap {
    /**
     * Indexed by enum ordinal; each stored number is a case label. Constants not assigned below
     * keep 0, which falls to a switch's default branch.
     */
    public static final int[] $SwitchMap$com$har$media_uploader$data$model$VideoClipSource = new int[VideoClipSource.values().length];
    public static final int[] $SwitchMap$com$har$media_uploader$data$model$VideoClipSource$;

    static {
        VideoClipSource remote = VideoClipSource.REMOTE;
        $SwitchMap$com$har$media_uploader$data$model$VideoClipSource[remote.ordinal()] = 1;
        VideoClipSource local = VideoClipSource.LOCAL;
        $SwitchMap$com$har$media_uploader$data$model$VideoClipSource[local.ordinal()] = 2;
        // Numbers LOCAL and REMOTE in reverse of the first table, so each table serves its own
        // switch and the two cannot be swapped.
        $SwitchMap$com$har$media_uploader$data$model$VideoClipSource$ = new int[VideoClipSource.values().length];
        $SwitchMap$com$har$media_uploader$data$model$VideoClipSource$[local.ordinal()] = 1;
        $SwitchMap$com$har$media_uploader$data$model$VideoClipSource$[remote.ordinal()] = 2;
    }
}
