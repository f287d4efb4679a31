// Stand-in for the unserved 360-camera client library (camera.spherical.client): reads the
// frames of an MJPEG (multipart JPEG) stream such as the camera's live preview, one at a time.
package camera.spherical.client.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MJpegInputStream extends FilterInputStream {
    private static final int MAX_HEADER = 64 * 1024;

    public MJpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /**
     * Reads the next JPEG frame (using the part's Content-Length when it has one, else up to the
     * JPEG end marker) and decodes it. Returns null at the end of the stream or when the frame
     * cannot be decoded.
     */
    public Bitmap readFrame() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int previous = -1;
        int b;
        while (true) { // skip the part's boundary and headers up to the JPEG start marker FF D8
            b = in.read();
            if (b < 0) {
                return null;
            }
            if (previous == 0xFF && b == 0xD8) {
                break;
            }
            if (header.size() >= MAX_HEADER) {
                header.reset();
            }
            header.write(b);
            previous = b;
        }
        int length = contentLength(header.toString(StandardCharsets.ISO_8859_1.name()));
        ByteArrayOutputStream frame = new ByteArrayOutputStream(length > 0 ? length : 64 * 1024);
        frame.write(0xFF);
        frame.write(0xD8);
        if (length > 2) {
            byte[] rest = new byte[length - 2];
            try {
                new DataInputStream(in).readFully(rest);
            } catch (EOFException e) {
                return null;
            }
            frame.write(rest);
        } else {
            previous = -1;
            while (true) { // up to the JPEG end marker FF D9
                b = in.read();
                if (b < 0) {
                    return null;
                }
                frame.write(b);
                if (previous == 0xFF && b == 0xD9) {
                    break;
                }
                previous = b;
            }
        }
        byte[] data = frame.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static int contentLength(String header) {
        for (String line : header.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.US).equals("content-length")) {
                try {
                    return Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
