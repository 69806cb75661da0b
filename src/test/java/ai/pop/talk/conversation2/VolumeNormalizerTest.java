/*
 * Runs VolumeNormalizer on one-second AAC tones generated by ffmpeg, and measures each file with
 * ffmpeg's volumedetect before and after. A quiet tone must come back louder by the gain that
 * lifts its peak to -2.7 dB. A loud tone and a file that is not audio must report false and keep
 * their exact bytes. normalize turns the callback into a CompletableFuture and waits at most 30
 * seconds for it.
 */
package ai.pop.talk.conversation2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.AudioHardware;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VolumeNormalizer with Debian's ffmpeg behind the FFmpeg stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VolumeNormalizerTest {

    @Test
    public void quietRecordingIsRaisedByTheGainThatBringsItsPeakToMinus2point7dB() throws Exception {
        // The requested -12 dB only sets the tone's level roughly, so the test measures the real
        // peak and mean instead of trusting it.
        File recording = tone(-12);
        double peak = volume(recording, "max");
        double mean = volume(recording, "mean");

        // true means the file was rewritten. For a measured peak of -12 dB, the expected gain is
        // -2.7 - (-12) = 9.3 dB, so the mean must rise by about 9.3 dB, within 0.5.
        assertTrue(normalize(recording));
        // The peak itself moves again when the result is encoded to AAC; the mean follows the gain.
        assertEquals(-2.7 - peak, volume(recording, "mean") - mean, 0.5);
    }

    @Test
    public void loudOrUnreadableRecordingIsLeftAsItIs() throws Exception {
        File loud = tone(-1);
        // Precondition: the peak already reaches -2.7 dB, so no gain is called for.
        assertTrue(volume(loud, "max") >= -2.7);
        byte[] loudBefore = Files.readAllBytes(loud.toPath());
        // ffmpeg cannot decode these bytes, so the normalizer has nothing to measure.
        File unreadable = AudioHardware.writeTemp("not audio at all".getBytes("UTF-8"), ".m4a");

        assertFalse(normalize(loud));
        // false must mean untouched, which is checked byte for byte against the copy read before.
        assertArrayEquals(loudBefore, Files.readAllBytes(loud.toPath()));
        assertFalse(normalize(unreadable));
        assertEquals("not audio at all", new String(Files.readAllBytes(unreadable.toPath()), "UTF-8"));
    }

    private static boolean normalize(File file) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        VolumeNormalizer.normalize(RuntimeEnvironment.getApplication(), file.getAbsolutePath(), result::complete);
        // Blocks until the normalizer calls back; a TimeoutException fails the test after 30 s.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** A second of 440 Hz peaking near the given level, AAC in an .m4a file as the app records. */
    private static File tone(int peakDb) throws Exception {
        // A temp .m4a file, removed when the JVM exits.
        File file = File.createTempFile("recording", ".m4a");
        file.deleteOnExit();
        // The requested level plus 14 dB goes to ffmpeg's volume filter; mono AAC output matches
        // what the app records.
        AudioHardware.ffmpegOutput("-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-af", "volume=" + (peakDb + 14) + "dB", "-ac", "1", "-c:a", "aac", file.getAbsolutePath());
        return file;
    }

    /** "max" or "mean" volume in dB, as ffmpeg's volumedetect measures it. */
    private static double volume(File file, String which) throws Exception {
        // The file is decoded to ffmpeg's null muxer so that only the volumedetect statistics end
        // up in the returned text.
        String log = new String(AudioHardware.ffmpegOutput("-i", file.getAbsolutePath(), "-af", "volumedetect",
                "-f", "null", "-"), "UTF-8");
        // Takes the first "max_volume: N dB" or "mean_volume: N dB" figure, which may be negative.
        Matcher m = Pattern.compile(which + "_volume: (-?[0-9.]+) dB").matcher(log);
        // If the figure is missing, the whole ffmpeg log becomes the failure message.
        assertTrue(log, m.find());
        return Double.parseDouble(m.group(1));
    }
}
