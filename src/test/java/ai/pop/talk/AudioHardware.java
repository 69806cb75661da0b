package ai.pop.talk;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's audio hardware, which Robolectric leaves out, for tests; Debian's ffmpeg does the
 * audio work.
 * <ul>
 * <li>{@link #speakIntoMicrophone}: the microphone hears a 440 Hz tone, in real time.</li>
 * <li>{@link #installAacEncoder}: an AAC-LC encoder ("audio/mp4a-latm"). Robolectric's codecs give
 * one output buffer per input buffer, so each output is one AAC frame of that same tone, encoded
 * by ffmpeg (a device's encoder gives one per 1024 samples; the recording is shorter, still AAC).
 * {@link #installBrokenAacEncoder}: one that can't be configured, as on a device whose encoder is
 * busy.</li>
 * <li>{@link #playOnlyDecodableMedia}: MediaPlayer plays, for as long as it lasts, whatever ffmpeg
 * can decode (files, the app's raw resources, http URLs) and refuses anything else.</li>
 * </ul>
 */
public final class AudioHardware {
    public static final int SAMPLE_RATE = 44100;
    private static final double TONE_DB = -12;

    private AudioHardware() {
    }

    public static void speakIntoMicrophone() {
        final double amplitude = Math.pow(10, TONE_DB / 20) * Short.MAX_VALUE;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short v = (short) (amplitude * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                // A microphone delivers its samples as they are spoken.
                sleep(size / 2 * 1000L / SAMPLE_RATE);
                return size;
            }
        });
    }

    public static void installAacEncoder() throws IOException {
        final List<byte[]> frames = aacFrames(ffmpegOutput("-v", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=" + SAMPLE_RATE + ":duration=2", "-af", "volume=" + TONE_DB + "dB",
                "-ac", "1", "-c:a", "aac", "-b:a", "32k", "-f", "adts", "-"));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(
                64 * 1024, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
                    int next;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put(frames.get(next++ % frames.size()));
                    }
                }));
    }

    public static void installBrokenAacEncoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(
                64 * 1024, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("encoder busy");
                    }
                }));
    }

    public static void playOnlyDecodableMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(AudioHardware::mediaInfo);
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        String uri = ReflectionHelpers.getField(dataSource, "dataSource");
        try {
            double seconds = durationSeconds(localCopy(Uri.parse(uri)));
            return new ShadowMediaPlayer.MediaInfo((int) Math.max(1, Math.round(seconds * 1000)), 0);
        } catch (IOException e) {
            return null; // MediaPlayer.setDataSource then fails
        }
    }

    private static File localCopy(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File copy = File.createTempFile("media", null);
        copy.deleteOnExit();
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = "android.resource".equals(uri.getScheme())
                ? context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))
                : new URL(uri.toString()).openStream()) {
            Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        return copy;
    }

    /** The length of the audio in the file; IOException when ffmpeg can't decode all of it. */
    public static double durationSeconds(File file) throws IOException {
        String probe = new String(ffmpegOutput("-v", "error", "-i", file.getAbsolutePath(), "-map", "0:a:0",
                "-f", "null", "-"), "UTF-8");
        if (!probe.trim().isEmpty()) {
            throw new IOException("ffmpeg: " + probe);
        }
        String duration = new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getAbsolutePath()), "UTF-8").trim();
        return Double.parseDouble(duration);
    }

    /** "codec sample_rate channels" of the file's first audio stream, e.g. "aac 44100 1". */
    public static String audioFormat(File file) throws IOException {
        return new String(run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=codec_name,sample_rate,channels", "-of", "csv=p=0:s=\\ ", file.getAbsolutePath()), "UTF-8").trim();
    }

    public static File writeTemp(byte[] data, String suffix) throws IOException {
        File file = File.createTempFile("audio", suffix);
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** ffmpeg's standard output (its log goes there too when asked for with "-f null -"). */
    public static byte[] ffmpegOutput(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner"));
        command.addAll(Arrays.asList(args));
        return run(command.toArray(new String[0]));
    }

    /** Runs the command; its standard output (with its log for "ffmpeg ... -f null -"); IOException when it fails. */
    static byte[] run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(command[0].equals("ffmpeg")
                && Arrays.asList(command).contains("null")).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException(String.join(" ", command) + " failed: " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    /** The raw AAC frames of an ADTS stream (headers taken off). */
    private static List<byte[]> aacFrames(byte[] adts) {
        List<byte[]> frames = new ArrayList<>();
        int i = 0;
        while (i + 7 <= adts.length) {
            int length = ((adts[i + 3] & 0x03) << 11) | ((adts[i + 4] & 0xff) << 3) | ((adts[i + 5] & 0xe0) >> 5);
            int header = (adts[i + 1] & 0x01) == 0 ? 9 : 7; // protection_absent 0: a CRC follows
            frames.add(Arrays.copyOfRange(adts, i + header, i + length));
            i += length;
        }
        return frames;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
