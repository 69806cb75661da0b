/*
 * Checks where the conversation screen sends audio. Wired-headset plug broadcasts switch the audio
 * profile preference and the routes offered. Proximity readings move playback between earpiece and
 * speaker and make unheard messages play. When a gyroscope is present, a flat phone with the
 * sensor covered must not count as a raise to the ear, but a lift must. Sensors are added to the
 * shadow SensorManager before the screen opens, and events are pushed straight to its listeners.
 * Results are read from the audio profile preference, the activity's volume stream and the
 * message's heard flag in the database.
 */
package ai.pop.talk.conversation2;

import static ai.pop.talk.VoiceConversation.passTimeUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.VoiceConversation;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Audio.AudioMode;
import ai.pop.talk.model.Message;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.appscope.prefs.AppContextHolder;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Where the conversation screen's audio goes: a wired headset plugged in or out
 * (AudioProfileWatcher, the route switcher, the control bar's pages), the phone raised to the ear or taken away
 * (ProximityDetector; with a gyroscope the raise-to-ear classifier of ml/ decides).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class AudioRouteTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VoiceConversation chat;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new peer and its own conversation.
        chat = VoiceConversation.withNewPeer();
    }

    @Test
    public void headsetPluggedInIsTheOnlyRouteOfferedAndUnpluggedFallsBackToThePhone() throws Exception {
        chat.open();

        // For ACTION_HEADSET_PLUG, a state of 1 means plugged in and 0 means unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The route changes asynchronously, so the test polls the stored audio profile instead of
        // asserting at once.
        RegisteredUser.waitFor("the headset route", () -> audioMode() == AudioMode.WIRED_HEADSET);
        chat.activity.findViewById(R.id.switchBtn).performClick();
        View switcher = chat.activity.findViewById(R.id.switcher_mode_list);
        // The route list fills in after the click, so the test waits until it shows any text.
        RegisteredUser.waitFor("the routes offered", () -> !RegisteredUser.texts(switcher).isEmpty());
        List<String> offered = RegisteredUser.texts(switcher);
        assertTrue(offered.toString(), offered.contains(app.getString(R.string.mode_headset)));
        // With a headset plugged in, the speaker must not be offered as a route.
        assertFalse(offered.toString(), offered.contains(app.getString(R.string.mode_speaker)));

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        RegisteredUser.waitFor("the phone route", () -> audioMode() == AudioMode.HANDSET);
    }

    @Test
    public void raisedToTheEarUnheardMessagesPlayThroughTheEarpieceAndTakenAwayBackToTheSpeaker() throws Exception {
        // The proximity feature and sensor must exist before the screen opens, so that it can find
        // them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
        Sensor proximity = sensor(Sensor.TYPE_PROXIMITY);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Message message = chat.voiceMessageFromPeer();
        chat.open();

        // A distance of 0 is below the sensor's maximum range of 5, so it reads as near, as when
        // the phone is at the ear.
        proximity(proximity, 0f);

        // The voice-call stream is the earpiece route.
        assertEquals(AudioManager.STREAM_VOICE_CALL, chat.activity.getVolumeControlStream());
        // Time is advanced until the message is marked heard, so playback must have run to the
        // end.
        passTimeUntil("heard", () -> PopDatabaseHelper.getInstance().getReceiverMessage(message.getMessageId()).isHeard());
        assertFalse(audio.isSpeakerphoneOn());

        // A distance of 5 equals the maximum range, so it reads as far and the stream returns to
        // music (the speaker).
        proximity(proximity, 5f);
        assertEquals(AudioManager.STREAM_MUSIC, chat.activity.getVolumeControlStream());
    }

    @Test
    public void inHandsetModeOnlyLiftingThePhoneToTheEarPlaysUnheardMessagesNotCoveringTheSensor() throws Exception {
        PackageManager packages = app.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
        // With the gyroscope feature and sensor present, the raise-to-ear classifier decides
        // instead of proximity alone.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        Sensor proximity = sensor(Sensor.TYPE_PROXIMITY);
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gravity = sensor(Sensor.TYPE_GRAVITY);
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        // The gyroscope only needs to exist; no readings are sent to it.
        sensor(Sensor.TYPE_GYROSCOPE);
        Message message = chat.voiceMessageFromPeer();
        chat.open();
        // The control bar's pages are the routes offered: the phone (raise to send), the speaker.
        ((ViewPager) chat.activity.findViewById(R.id.audio_input_mode_pager)).setCurrentItem(0);
        assertEquals(AudioMode.HANDSET, audioMode());

        // A hand over the sensor while the phone lies flat and still.
        long start = System.currentTimeMillis();
        // Sends at least 80 readings and keeps going for at least 800 ms of wall time. Each
        // reading sleeps 3 ms, so the time limit is usually what ends the loop. The gravity (0, 0,
        // 9.81) with no push is a phone lying flat and still.
        for (int n = 0; n < 80 || System.currentTimeMillis() - start < 800; n++) {
            motion(accelerometer, gravity, rotation, new float[] {0, 0, 9.81f}, 0f);
        }
        proximity(proximity, 0f);
        // Three seconds pass with the sensor covered, yet the message must stay unheard because
        // the phone never moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(PopDatabaseHelper.getInstance().getReceiverMessage(message.getMessageId()).isHeard());
        // Uncovers the sensor so that the next cover is a new event.
        proximity(proximity, 5f);

        // The phone lifted from the table to the ear in 600 ms: it swings up to upright, then is held there.
        start = System.currentTimeMillis();
        for (int n = 0; n < 80 || System.currentTimeMillis() - start < 800; n++) {
            // f ramps from 0 to 1 over the first 600 ms and then stays at 1. At f = 0.5, gravity
            // is (0, 4.8, 5.91) and the push is 3, so the accelerometer's y reads 7.8. At f = 1,
            // gravity is (0, 9.6, 2.01) and the push is near 0, so the phone is held upright and
            // still.
            double f = Math.min(1, (System.currentTimeMillis() - start) / 600.0);
            motion(accelerometer, gravity, rotation, new float[] {0, (float) (9.6 * f), (float) (9.81 - 7.8 * f)},
                    (float) (3 * Math.sin(Math.PI * f)));
        }
        // Covering the sensor after the lift is what should count as raised to the ear.
        proximity(proximity, 0f);

        assertEquals(AudioManager.STREAM_VOICE_CALL, chat.activity.getVolumeControlStream());
        passTimeUntil("heard", () -> PopDatabaseHelper.getInstance().getReceiverMessage(message.getMessageId()).isHeard());
    }

    /**
     * Every added sensor gets a maximum range of 5, which is why a proximity reading of 5 means
     * far.
     */
    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    private void proximity(Sensor proximity, float distance) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] {distance}).setTimestamp(System.nanoTime()).build(), proximity);
    }

    /**
     * One reading of each motion sensor (a phone's come every few milliseconds): gravity as given,
     * the phone accelerating by push along its y axis on top.
     */
    private void motion(Sensor accelerometer, Sensor gravity, Sensor rotation, float[] g, float push) throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        float[][] values = {{g[0], g[1] + push, g[2]}, g, {0, 0, 0}};
        Sensor[] which = {accelerometer, gravity, rotation};
        for (int i = 0; i < which.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(which[i])
                    .setValues(values[i].clone()).setTimestamp(System.nanoTime()).build(), which[i]);
        }
        // The 3 ms pause spaces the nanoTime timestamps, as on a device that reports readings
        // every few milliseconds.
        Thread.sleep(3);
    }

    /**
     * Reads the route the app last stored in the audio profile preference.
     */
    private static AudioMode audioMode() {
        return AppContextHolder.get(PreferenceKeys.audioProfile).getAudioMode();
    }
}
