/*
 * Raises one audio stream to 70% of its maximum while needed and later restores the earlier level,
 * changing the volume only when it was below the target.
 */
package ai.pop.talk.utils;

import android.content.Context;
import android.media.AudioManager;

public class StreamVolumeBooster {

    private final int streamType;
    private final AudioManager audioManager;
    private final int targetVolume;
    private int savedVolume;
    private boolean boosted;

    public StreamVolumeBooster(Context context, int streamType) {
        this.streamType = streamType;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The cast truncates: a maximum of 15 gives 10 (15 × 0.7 = 10.5).
        targetVolume = (int) (audioManager.getStreamMaxVolume(streamType) * 0.7);
    }

    public void boost() {
        if (boosted) {
            return;
        }
        savedVolume = audioManager.getStreamVolume(streamType);

        // At or above the target nothing changes and boosted stays false, so restore leaves the
        // user's level alone.
        if (savedVolume < targetVolume) {
            audioManager.setStreamVolume(streamType, targetVolume, 0);
            boosted = true;
        }
    }

    public void restore() {
        if (!boosted) {
            return;
        }

        audioManager.setStreamVolume(streamType, savedVolume, 0);
        boosted = false;
    }
}
