package ai.pop.talk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Real photos and videos on the test device's storage for the media tests: JPEGs drawn with
 * ImageIO, videos made by the host's ffmpeg (Debian's ffmpeg package), durations read by ffprobe.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /** A JPEG of the given size, filled with one colour, at file (folders made). */
    public static File jpeg(File file, int width, int height, Color color) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** A 320x240 MPEG-4 video of the given length, with a keyframe every second, at file. */
    public static File video(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        AudioHardware.ffmpegOutput("-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
                "-t", String.valueOf(seconds), "-c:v", "mpeg4", "-g", "10", "-pix_fmt", "yuv420p",
                file.getAbsolutePath());
        return file;
    }

    /** The media file's duration in ms, as ffprobe reads it. */
    public static long durationMillis(File file) throws IOException {
        String seconds = new String(AudioHardware.run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath()), StandardCharsets.UTF_8).trim();
        return Math.round(Double.parseDouble(seconds) * 1000);
    }
}
