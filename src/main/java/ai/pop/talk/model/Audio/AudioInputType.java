/*
 * Enumerates the microphone sources used for audio input. Each constant overrides getValue to
 * return a fixed short string key such as "headsetMic", and NOT_SUPPORTED covers any other source.
 */
package ai.pop.talk.model.Audio;

public enum AudioInputType {
    PHONE_MICROPHONE {
        @Override
        public String getValue() {
            return "phoneMic";
        }
    },
    HEADSET_MICROPHONE {
        @Override
        public String getValue() {
            return "headsetMic";
        }
    },
    BLUETOOTH_MICROPHONE {
        @Override
        public String getValue() {
            return "bluetoothMic";
        }
    },
    NOT_SUPPORTED {
        @Override
        public String getValue() {
            return "notSupported";
        }
    };
    public abstract String getValue();
}
