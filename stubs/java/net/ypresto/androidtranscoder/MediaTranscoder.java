// Stand-in for the unserved android-transcoder library (net.ypresto.androidtranscoder): no media
// codecs run in this build, so transcodeVideo copies the input clip as it is to the output path
// on a background thread and reports progress (0 to 1), completion, cancellation (Future.cancel)
// or failure to the listener from that thread. The format strategy is accepted but not applied.
package net.ypresto.androidtranscoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class MediaTranscoder {
    private static volatile MediaTranscoder instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MediaTranscoder");
        thread.setDaemon(true);
        return thread;
    });

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        if (instance == null) {
            synchronized (MediaTranscoder.class) {
                if (instance == null) {
                    instance = new MediaTranscoder();
                }
            }
        }
        return instance;
    }

    /** The input descriptor stays open; the caller closes it. */
    public Future<Void> transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
            final MediaFormatStrategy outFormatStrategy, final Listener listener) {
        // Every listener call here runs on this worker thread. The library instead posts its
        // callbacks through a Handler to the calling thread's looper, or to the main looper when
        // the caller has none.
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // outFormatStrategy is never read here, so the clip's bytes are written out
                    // unchanged. The library re-encodes each track to the format the strategy
                    // returns.
                    copy(inFileDescriptor, outPath, listener);
                } catch (InterruptedException e) {
                    listener.onTranscodeCanceled();
                } catch (Exception e) {
                    listener.onTranscodeFailed(e);
                }
                return null;
            }
        });
    }

    private static void copy(FileDescriptor in, String outPath, Listener listener)
            throws IOException, InterruptedException {
        InputStream input = new FileInputStream(in); // not closed: that would close the caller's descriptor
        long total = -1;
        try {
            FileChannel channel = ((FileInputStream) input).getChannel();
            channel.position(0);
            total = channel.size();
        } catch (IOException e) {
            // not a seekable file: copied from where it stands, without a known size
        }
        listener.onTranscodeProgress(0);
        double reported = 0;
        try (OutputStream output = new FileOutputStream(outPath)) {
            byte[] buffer = new byte[256 * 1024];
            long copied = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                output.write(buffer, 0, read);
                copied += read;
                if (total > 0) {
                    double progress = Math.min(1.0, (double) copied / total);
                    if (progress - reported >= 0.01) {
                        reported = progress;
                        listener.onTranscodeProgress(progress);
                    }
                }
            }
        }
        if (reported < 1.0) {
            listener.onTranscodeProgress(1.0);
        }
        listener.onTranscodeCompleted();
    }

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }
}
