/*
 * Enumerates audio routing modes, each mapped by getValue to a fixed string. HANDSET reports
 * "private" rather than its own name, so code keyed on these strings must match the values, not
 * the constant names.
 */
package ai.pop.talk.model.Audio;

public enum AudioMode {
    HANDSET {
        @Override
        public String getValue() {
            return "private";
        }
    },
    SPEAKER {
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
