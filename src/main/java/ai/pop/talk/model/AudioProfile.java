/*
 * Immutable description of an audio route: a profile name, a device name, an audio mode, an input
 * type and an output type. Equality and hashing depend only on the audio mode. Two profiles with
 * different devices or outputs but the same mode are therefore equal and collide in hash-based
 * collections.
 */
package ai.pop.talk.model;

import ai.pop.talk.model.Audio.AudioInputType;
import ai.pop.talk.model.Audio.AudioMode;
import ai.pop.talk.model.Audio.AudioOutputType;

public class AudioProfile {

    private final String name;
    private final String deviceName;
    private final AudioMode audioMode;
    private final AudioInputType audioInputType;
    private final AudioOutputType audioOutputType;


    public AudioProfile(final String name,
                        final String deviceName,
                        final AudioMode audioMode,
                        final AudioInputType audioInputType,
                        final AudioOutputType audioOutputType) {
        this.name = name;
        this.deviceName = deviceName;
        this.audioMode = audioMode;
        this.audioInputType = audioInputType;
        this.audioOutputType = audioOutputType;
    }

    public AudioMode getAudioMode() {
        return audioMode;
    }

    public AudioInputType getAudioInputType() {
        return audioInputType;
    }

    public AudioOutputType getAudioOutputType() {
        return audioOutputType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof also accepts subclasses and returns false for null.
        return o instanceof AudioProfile && (this.audioMode == ((AudioProfile) o).audioMode);
    }

    @Override
    public int hashCode() {
        // Hashes the mode's getValue() result, which agrees with equals because equal modes give
        // the same value. A null mode throws here.
        return audioMode.getValue().hashCode();
    }
}
