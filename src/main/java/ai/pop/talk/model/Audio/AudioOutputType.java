/*
 * Enumerates audio output devices, each returning a fixed string from getValue. PHONE_SPEAKER
 * shares "speaker" with AudioMode.SPEAKER, and the headset and bluetooth pairs also share values,
 * so the string alone does not tell which enum it came from.
 */
package ai.pop.talk.model.Audio;

public enum AudioOutputType {
    PHONE_EARPIECE {
        @Override
        public String getValue() {
            return "earpiece";
        }
    },
    PHONE_SPEAKER {
        @Override
        public String getValue() {
            return "speaker";
        }
    },
    WIRED_HEADSET {
        @Override
        public String getValue() {
            return "headset";
        }
    },
    BLUETOOTH {
        @Override
        public String getValue() {
            return "bluetooth";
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
