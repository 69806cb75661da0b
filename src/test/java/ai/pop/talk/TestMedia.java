package ai.pop.talk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
    public static File video(File file, int seconds) throws IOException, InterruptedException {
        file.getParentFile().mkdirs();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
                "-t", String.valueOf(seconds), "-c:v", "mpeg4", "-g", "10", "-pix_fmt", "yuv420p",
                file.getAbsolutePath());
        return file;
    }

    /** The media file's duration in ms, as ffprobe reads it. */
    public static long durationMillis(File file) throws IOException, InterruptedException {
        String seconds = run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath()).trim();
        return Math.round(Double.parseDouble(seconds) * 1000);
    }

    private static String run(String... command) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(command));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException(String.join(" ", cmd) + " failed: " + out);
        }
        return out.toString();
    }
}
