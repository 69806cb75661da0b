/*
 * Abstract listener whose start, byte-chunk and stop hooks do nothing unless overridden.
 */
package ai.pop.talk.language;

public abstract class AudioCallback {
    public void onStart() {
        // empty
    }

    public void onAudio(byte[] data, int length) {
        // empty
    }

    public void onStop() {
        // empty
    }
}
