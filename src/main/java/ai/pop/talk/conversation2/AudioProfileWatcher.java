/*
 * Tracks which audio route applies (earpiece, speaker, wired headset or bluetooth) and tells the
 * listener when it changes. The starting mode comes from the saved audio-profile preference. After
 * that, headset-plug broadcasts and a poll of the A2DP state every 5 seconds update it. All
 * changes go through setAudioMode, and getProfileForMode turns each mode into a profile. A
 * bluetooth headset proxy supplies the connected device name that goes into bluetooth profiles.
 * Call start before stop, because stop unregisters the receiver and cancels the timer that start
 * creates.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.model.Audio.AudioInputType;
import ai.pop.talk.model.Audio.AudioMode;
import ai.pop.talk.model.Audio.AudioOutputType;
import ai.pop.talk.model.AudioProfile;
import ai.pop.talk.utils.TalkUtils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioProfileWatcher
{
    /**
     * Fixed profiles are shared by every non-bluetooth mode. A bluetooth profile is built fresh
     * each time so its second argument can carry the current device name.
     */
    public static final AudioProfile HANDSET_PROFILE = new AudioProfile("private", null, AudioMode.HANDSET, AudioInputType.PHONE_MICROPHONE, AudioOutputType.PHONE_EARPIECE);
    public static final AudioProfile SPEAKER_PROFILE = new AudioProfile("phoneSpeaker", null, AudioMode.SPEAKER, AudioInputType.PHONE_MICROPHONE, AudioOutputType.PHONE_SPEAKER);
    private static final AudioProfile WIRED_HEADSET_PROFILE = new AudioProfile("headset", null, AudioMode.WIRED_HEADSET, AudioInputType.HEADSET_MICROPHONE, AudioOutputType.WIRED_HEADSET);

    /**
     * Receives the headset proxy that start requests through getProfileProxy.
     */
    private BluetoothProfile.ServiceListener serviceListener;

    public interface AudioProfileListener
    {
        void onAudioProfileChange(AudioProfile newProfile);
    }

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final AudioProfileListener listener;
    private final HeadsetPlugReceiver headsetReceiver;

    /**
     * Holds the current mode. Only setAudioMode changes it after construction.
     */
    private AudioMode audioMode;
    private Timer timer;
    private BluetoothHeadset headset;
    /**
     * Holds the name of the last device in the proxy's connected list. It is cleared when A2DP
     * turns off, and createBluetoothProfile reads it.
     */
    private String connectedDeviceName;
    /**
     * Holds the last A2DP state seen by the poll. It is seeded from the saved mode, so the first
     * poll acts only if the real state differs. For example, a saved BLUETOOTH mode with A2DP off
     * reads as true→false and drops the mode to HANDSET.
     */
    private boolean bluetoothActive;

    public AudioProfileWatcher(AudioProfileListener listener)
    {
        this.listener = listener;
        this.context = AppContextHolder.getContext();

        // This is null on devices without bluetooth, which is why start and stop check it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        headsetReceiver = new HeadsetPlugReceiver();

        audioMode = AppContextHolder.get(PreferenceKeys.audioProfile).getAudioMode();
        bluetoothActive = audioMode == AudioMode.BLUETOOTH;

        serviceListener = new BluetoothProfile.ServiceListener()
        {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy)
            {
                if (profile == BluetoothProfile.HEADSET)
                {
                    headset = (BluetoothHeadset) proxy;
                    // The loop keeps only the last device's name. With no connected devices, the
                    // previous name stays.
                    List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
                    for (BluetoothDevice device : connectedDevices)
                    {
                        connectedDeviceName = device.getName();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile)
            {
                if (profile == BluetoothProfile.HEADSET)
                {
                    // Clearing the proxy makes stop skip closeProfileProxy.
                    headset = null;
                }
            }
        };
    }

    public void start()
    {
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        if (bluetoothAdapter != null)
        {
            bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        }

        timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the timer thread and hops to the UI thread through the current activity.
                // Ticks that find no activity are skipped.
                Activity activity = AppGlobals.activity;
                if (activity != null)
                    activity.runOnUiThread(this::refresh);
            }

            private void refresh()
            {
                checkBluetoothState();
            }
        };

        // The first check runs at once, then one runs every 5000 ms until stop cancels the timer.
        timer.schedule(timerTask, 0, 5000);
    }

    public void stop()
    {
        // Expects start to have run already, so that the receiver is registered and the timer is
        // non-null.
        context.unregisterReceiver(headsetReceiver);

        if (bluetoothAdapter != null && headset != null)
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);

        timer.cancel();
    }

    /**
     * Acts only on a change of A2DP state. On: switch to BLUETOOTH unless a wired headset is in
     * use. Off: forget the device name and fall back to HANDSET, but only if bluetooth was the
     * active mode.
     */
    private void checkBluetoothState()
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean oldBluetoothState = bluetoothActive;
        bluetoothActive = audioManager.isBluetoothA2dpOn();
        if (oldBluetoothState != bluetoothActive)
        {
            if (bluetoothActive)
            {
                // a wired headset keeps precedence over bluetooth
                if (audioMode != AudioMode.WIRED_HEADSET)
                    setAudioMode(AudioMode.BLUETOOTH);
            }
            else
            {
                // With the name cleared, the next bluetooth profile carries an empty name.
                connectedDeviceName = null;
                if (audioMode == AudioMode.BLUETOOTH)
                {
                    setAudioMode(AudioMode.HANDSET);
                }
            }
        }
    }

    /**
     * A state extra of 1 means plugged. Any other value, including the -1 default when the extra
     * is missing, is treated as unplugged.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!action.equals(Intent.ACTION_HEADSET_PLUG))
                return;

            int state = intent.getIntExtra("state", -1);
            if (state == 1)
            {
                setAudioMode(AudioMode.WIRED_HEADSET);
            }
            else
            {
                // headset unplugged
                if (audioMode == AudioMode.WIRED_HEADSET)
                {
                    // Falls back to bluetooth only if the last poll saw A2DP on.
                    setAudioMode(isBluetoothActive() ? AudioMode.BLUETOOTH : AudioMode.HANDSET);
                }
            }
        }
    }

    private boolean isBluetoothActive()
    {
        return bluetoothActive;
    }

    /**
     * The mode is stored even when it is unchanged. The listener fires only on a real change, so
     * repeated plug events do not notify twice.
     */
    private void setAudioMode(AudioMode newMode)
    {
        boolean isDifferent = newMode != audioMode;

        audioMode = newMode;

        if (isDifferent)
            listener.onAudioProfileChange(getProfileForMode(newMode));
    }

    /**
     * HANDSET and any mode not listed map to HANDSET_PROFILE. BLUETOOTH gets a new profile on each
     * call.
     */
    public AudioProfile getProfileForMode(AudioMode newMode)
    {
        AudioProfile profile;
        switch (newMode)
        {
            case BLUETOOTH:
                profile = createBluetoothProfile();
                break;

            case SPEAKER:
                profile = SPEAKER_PROFILE;
                break;

            case WIRED_HEADSET:
                profile = WIRED_HEADSET_PROFILE;
                break;

            default:
                profile = HANDSET_PROFILE;
                break;
        }
        return profile;
    }

    private AudioProfile createBluetoothProfile()
    {
        // A null device name becomes an empty string.
        return new AudioProfile("bluetooth",
                connectedDeviceName == null ? "" : connectedDeviceName,
                AudioMode.BLUETOOTH,
                AudioInputType.BLUETOOTH_MICROPHONE,
                AudioOutputType.BLUETOOTH);
    }

    /**
     * Returns the profiles offered for the current mode. The handset profile is added only on
     * devices with a gyroscope. For example, SPEAKER without a gyroscope gives [speaker],
     * BLUETOOTH with one gives [handset, bluetooth], and WIRED_HEADSET gives only [headset].
     */
    public List<AudioProfile> getAvailableProfiles()
    {
        final List<AudioProfile> profiles = new ArrayList<>();
        boolean hasGyroscope = TalkUtils.hasGyroscope();
        switch (audioMode)
        {
            case BLUETOOTH:
                if (hasGyroscope)
                    profiles.add(HANDSET_PROFILE);
                profiles.add(createBluetoothProfile());
                break;

            case SPEAKER:
            case HANDSET:
                if (hasGyroscope)
                    profiles.add(HANDSET_PROFILE);
                profiles.add(SPEAKER_PROFILE);
                break;

            case WIRED_HEADSET:
                profiles.add(WIRED_HEADSET_PROFILE);
                break;

            default:
                break;
        }

        return profiles;
    }
}
