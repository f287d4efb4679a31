// Stand-in servers (test infrastructure, not part of the app): makes the placeholder files the
// stand-ins serve (solid-colour JPEG pictures with a label, 2:1 panoramas for the 360 camera and
// the virtual tours, short WAV tones for the seeded audio tours). Nothing is fetched.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class Media {
    private Media() {
    }

    /** A JPEG of one colour (#rrggbb) with the label written on it. */
    static byte[] picture(int width, int height, String colour, String label) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color base = colour(colour);
        g.setColor(base);
        g.fillRect(0, 0, width, height);
        g.setColor(base.darker());
        g.fillRect(0, height * 3 / 4, width, height - height * 3 / 4);
        label(g, label, width, height);
        g.dispose();
        return jpeg(image);
    }

    /** An equirectangular (2:1) panorama: sky to floor gradient, a horizon and the label. */
    static byte[] panorama(int width, String colour, String label, int marker) {
        int height = width / 2;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color base = colour(colour);
        g.setPaint(new GradientPaint(0, 0, base.brighter(), 0, height, base.darker().darker()));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawLine(0, height / 2, width, height / 2);
        for (int x = 0; x < width; x += width / 8) {
            g.drawLine(x, height / 2 - height / 20, x, height / 2 + height / 20);
        }
        if (marker >= 0) {
            int x = (marker * width / 40) % width;
            g.fillOval(x, height / 2 - height / 16, height / 8, height / 8);
        }
        label(g, label, width, height);
        g.dispose();
        return jpeg(image);
    }

    /** A mono 16-bit WAV tone. */
    static byte[] tone(double seconds, double frequency) {
        float rate = 8000f;
        int samples = (int) (seconds * rate);
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short v = (short) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), format, samples)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase(java.util.Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void label(Graphics2D g, String label, int width, int height) {
        if (label == null || label.isEmpty()) {
            return;
        }
        try { // fonts may be missing on a bare machine: then the picture has no label
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, height / 12)));
            g.setColor(Color.WHITE);
            int w = g.getFontMetrics().stringWidth(label);
            g.drawString(label, Math.max(4, (width - w) / 2), height / 2 + height / 5);
        } catch (Throwable ignored) {
            // no label
        }
    }

    private static Color colour(String hex) {
        try {
            return Color.decode(hex == null ? "#778899" : hex);
        } catch (NumberFormatException e) {
            return Color.GRAY;
        }
    }

    private static byte[] jpeg(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
