// Stand-in for the unserved android-transcoder library (net.ypresto.androidtranscoder): chooses
// the output formats of a transcode; null means the track is copied as it is.
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
