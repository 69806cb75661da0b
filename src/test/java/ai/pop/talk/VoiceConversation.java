package ai.pop.talk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.fragments.ConversationFragment;
import ai.pop.talk.model.Message;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.TimeFormatter;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A conversation of ME (RegisteredUser, connected to the local backend) with a peer who uses the
 * app too, for the voice message tests; with the phone's audio hardware of AudioHardware (a
 * microphone hearing a tone, a player that plays what ffmpeg decodes). Run in the sandbox
 * RegisteredUser.SANDBOX.
 */
public final class VoiceConversation {
    public final LocalBackend backend;
    public final String peer;
    public final String conversationId;
    public ConversationDetailsActivity activity;

    private VoiceConversation(LocalBackend backend, String peer, String conversationId) {
        this.backend = backend;
        this.peer = peer;
        this.conversationId = conversationId;
    }

    /** Signs ME in, connects, and stores a conversation with a new peer, with one text from them. */
    public static VoiceConversation withNewPeer() throws Exception {
        RegisteredUser.signIn();
        LocalBackend backend = TestDevice.connect();
        String peer = TestDevice.newPeer();
        backend.putUser("{\"phoneNumber\":\"" + peer + "\",\"name\":\"Pat Peer\"}");
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        RegisteredUser.conversation(conversationId, "Pat Peer", peer, "20240102T090000.000Z", "hi there");
        AudioHardware.speakIntoMicrophone();
        AudioHardware.playOnlyDecodableMedia();
        return new VoiceConversation(backend, peer, conversationId);
    }

    /**
     * Opens the conversation screen as the conversation list does. Its window is shown first:
     * Android shows it in the same step as it resumes the activity, before anything the screen
     * loads in the background comes back, which Robolectric's setup() would let come back first.
     */
    public VoiceConversation open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationDetailsActivity.class)
                .putExtra("conversationId", conversationId)
                .putExtra("insightsContext", "Recents");
        activity = Robolectric.buildActivity(ConversationDetailsActivity.class, intent)
                .create().visible().start().postCreate(null).resume().get();
        return this;
    }

    public ConversationFragment screen() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConversationFragment) {
                return (ConversationFragment) fragment;
            }
        }
        throw new AssertionError("the conversation screen is not shown");
    }

    /**
     * The peer's phone sends a one-second voice message (recordedByPeer, then fromPeer); returns
     * it once this phone has downloaded its audio.
     */
    public Message voiceMessageFromPeer() throws Exception {
        Message message = recordedByPeer();
        fromPeer(message);
        RegisteredUser.waitFor("the voice message downloaded", () -> AudioFileManager.getInstance().isDownloaded(message));
        return message;
    }

    /**
     * A one-second voice message the peer's phone has recorded and uploaded (its audio put in the
     * bucket store under the name the app uploads it as), not sent yet.
     */
    public Message recordedByPeer() throws Exception {
        String messageId = UUID.randomUUID().toString();
        backend.putObject(MediaUrls.getAudioFileBucketName(), messageId + ".m4a", AudioHardware.ffmpegOutput("-v", "error",
                "-f", "lavfi", "-i", "sine=frequency=330:duration=1", "-ac", "1", "-c:a", "aac", "-f", "adts", "-"),
                "audio/mp4");
        return new Message(messageId, messageId, "https://" + MediaUrls.getAudioFileBucketName() + "/"
                + messageId + ".m4a", TimeFormatter.nowUtcTimestamp(), peer, "00:01", 0, conversationId, null, null,
                null, 1, null);
    }

    /** The peer's phone publishes the message. */
    public void fromPeer(Message message) throws Exception {
        MqttClient device = TestDevice.otherDevice(peer);
        try {
            TestDevice.publish(device, "popchat/message", message);
        } finally {
            device.disconnect();
            device.close();
        }
    }

    /** The row of the received voice message on screen, or null. */
    public View receivedVoiceRow() {
        RecyclerView thread = activity.findViewById(R.id.conversationList);
        for (int i = 0; i < thread.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = thread.getChildViewHolder(thread.getChildAt(i));
            if (holder.getItemViewType() == 1) { // ConversationAdapter: a received voice message
                return holder.itemView;
            }
        }
        return null;
    }

    /** What the backend routed to the peer's phone first, once it has; time passes meanwhile. */
    public JsonObject deliveredToPeer() throws InterruptedException {
        JsonObject[] found = new JsonObject[1];
        passTimeUntil("a message delivered to the peer", () -> {
            for (JsonObject delivery : backend.routed()) {
                if (delivery.get("topic").getAsString().equals("popchat/device/" + peer)) {
                    found[0] = delivery.getAsJsonObject("payload");
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Lets time pass on the main thread, 100 ms a step (prompts and messages play to their end,
     * countdowns run), until the condition holds; fails after 20 s.
     */
    public static void passTimeUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
