/*
 * Runs the app's own API helpers, MQTT client and S3 transfer code against an in-process local
 * backend. setUp starts and resets that backend, then stores the local user id. The REST test
 * compares the service answers with what was saved. The messaging test connects two clients under
 * two user ids and follows a message, its status acknowledgement and the synced history. The
 * storage test uploads objects, reads them back and downloads them. Every asynchronous check goes
 * through await, which waits at most 15 seconds.
 */
package localbackend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.conversation2.ConversationApi;
import ai.pop.talk.conversation2.HistorySync;
import ai.pop.talk.conversation2.MqttClient;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.InviteTemplateDetails;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.ShortUrl;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.model.User;
import ai.pop.talk.mqtt.sender.MqttSender;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.InviteHelper;
import ai.pop.talk.utils.MediaStorage;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.S3Transfer;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.appscope.prefs.AppContextHolder;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local backend as the app's own code uses it: its REST API and HTTP services, message routing
 * between two devices with the history that follows, and the bucket store through the S3 SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBackendTest {
    /**
     * ME is the user stored in setUp, and PEER is the other participant of every conversation.
     */
    private static final String ME = "15550000001";
    private static final String PEER = "15550000002";

    private LocalBackend backend;

    @Before
    public void setUp() {
        // The backend is reset before each test, so checks such as "the first visit", "the first
        // event" and "exactly one history message" see only that test's activity.
        backend = LocalBackend.start();
        backend.reset();
        // The app reads the current user from this preference, so the helpers below act as ME.
        AppContextHolder.put(PreferenceKeys.userId, ME);
    }

    @Test
    public void restApiAndServicesAnswerFromWhatTheyStored() throws Exception {
        // The saved user is read back from the cloud. PEER was never saved, so fetching it gives
        // null.
        User saved = UserUtils.updateUserDetails(new User(ME, "fcm-1", "Ann", "Self", "Organic", null, null, 0, "android"));
        assertEquals("Ann", saved.getName());
        assertEquals("fcm-1", UserUtils.fetchUserFromCloud(ME).getUdid());
        assertNull(UserUtils.fetchUserFromCloud(PEER));

        Conversation created = ConversationApi.createConversation(oneToOne());
        assertNotEquals(null, created.getConversationId());
        // Creating the same one-to-one conversation twice must answer the same id, and that
        // conversation has both participants.
        assertEquals("a second create answers the same conversation", created.getConversationId(),
                ConversationApi.createConversation(oneToOne()).getConversationId());
        assertEquals(2, ConversationApi.getConversationFromId(created.getConversationId()).getParticipants().size());

        // No fr-FR file: the en-US one is used.
        InviteTemplateDetails template = InviteHelper.fetchSmsTemplate("fr-FR", "group-v7-%s.json");
        assertTrue(template.getTemplateForAttempt(1).contains("${inviteLink}"));
        // The invite URL carries type=test. Fetching its short link must answer 200, and the
        // backend records the query parameter of the visit.
        ShortUrl link = InviteHelper.shortenUrl(MediaUrls.getInviteEndpoint() + "?type=test");
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(link.getShortUrl()).build()).execute()) {
            assertEquals(200, page.code());
        }
        assertEquals("test", backend.inviteVisits().get(0).get("type"));

        // With acquirer info stored, the sender-timeline event reaches the backend's event log
        // asynchronously, hence the await before reading it.
        AppContextHolder.put(PreferenceKeys.acquirerInfo, new AcquirerInfo(PEER, "sms", null, "m0", 1, ME));
        UserUtils.logEventOnSenderTimeline("InviteeInstalled");
        await(() -> !backend.amplitudeEvents().isEmpty());
        assertEquals("InviteeInstalled", backend.amplitudeEvents().get(0).get("event_type").getAsString());
    }

    @Test
    public void messageReachesTheOtherDeviceAndItsAcknowledgementTheSender() throws Exception {
        Conversation conversation = ConversationApi.createConversation(oneToOne());
        BlockingQueue<String> myStatuses = new LinkedBlockingQueue<>();
        BlockingQueue<String> peerInbox = new LinkedBlockingQueue<>();
        // The local device only collects status messages, and the peer device only collects its
        // inbox.
        Device mine = new Device((topic, data) -> { }, (topic, data) -> myStatuses.add(new String(data, UTF_8)));
        // The stored id is switched to PEER only while the peer device is built. Restoring ME
        // keeps the sender and the later API calls on the local user.
        AppContextHolder.put(PreferenceKeys.userId, PEER);
        Device peer = new Device((topic, data) -> peerInbox.add(new String(data, UTF_8)), (topic, data) -> { });
        AppContextHolder.put(PreferenceKeys.userId, ME);
        try {
            // Publishing before both clients are connected could lose the message, so the test
            // waits for both.
            await(() -> mine.isReadyToPublish() && peer.isReadyToPublish());
            Message message = new Message("msg-1", null, null, TimeFormatter.nowUtcTimestamp(), ME, null, 0,
                    conversation.getConversationId(), null, null, null, AppGlobals.mode, "hello");
            // enqueue must accept the message. The peer's inbox then receives it on its device
            // topic.
            assertTrue(new MqttSender(mine).enqueue(new SenderMessage(message)));

            // poll gives null after 10 seconds, which the next assertion reports as a routing
            // failure.
            String delivered = peerInbox.poll(10, TimeUnit.SECONDS);
            assertNotNull("routed to the peer's device topic", delivered);
            ReceiverMessage received = JsonUtils.getGson().fromJson(delivered, ReceiverMessage.class);
            assertEquals("hello", received.getText());
            assertEquals(conversation.getConversationId(), received.getConversationId());

            // The peer acknowledges msg-1 with status 3 on the status topic for ME, built as the
            // prefix plus ME's id.
            StatusMessage ack = new StatusMessage(conversation.getConversationId(), PEER, 3, TimeFormatter.nowUtcTimestamp(), "msg-1", null);
            peer.publish(MqttSender.CLIENT_STATUS_TOPIC_PREFIX + ME, JsonUtils.getGson().toJson(ack), "ack", new MqttClient.PublishCallback() {
                @Override
                public void onSuccess() {
                }
            });
            assertNotNull("the status reached the sender", myStatuses.poll(10, TimeUnit.SECONDS));
            // History sync may throw or return a stale status while the acknowledgement is
            // applied. Such cases count as not yet, and polling goes on until exactly one message
            // with status 3 is seen.
            await(() -> {
                try {
                    List<Message> history = HistorySync.fetchAllMessages();
                    return history.size() == 1 && history.get(0).getStatus() == 3;
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            // Both clients are disconnected even when an assertion fails, so their connections do
            // not carry over into later tests.
            mine.close();
            peer.close();
        }
    }

    @Test
    public void bucketStoreKeepsWhatTheS3ClientUploads() throws Exception {
        String bucket = MediaUrls.getAudioFileBucketName();
        File audio = File.createTempFile("audio", ".m4a");
        FileUtils.writeByteArrayToFile(audio, "recorded audio".getBytes(UTF_8));
        Message message = new Message("audio-1", null, null, null, ME, null, 0, "c", null, null, null, 0, null);

        // The upload key is the message id plus .m4a, so audio-1 becomes audio-1.m4a, as the next
        // assertion checks.
        S3Transfer.uploadAudioMessage(message, audio);
        assertArrayEquals("recorded audio".getBytes(UTF_8), backend.object(bucket, "audio-1.m4a"));
        // Reading the object back through the app's S3 code must return the same bytes that were
        // written.
        try (InputStream in = S3Transfer.getObjectStream(bucket, "audio-1.m4a")) {
            assertArrayEquals("recorded audio".getBytes(UTF_8), IOUtils.toByteArray(in));
        }

        // An object placed under predefined/ is downloaded into the predefined media folder under
        // its file name. The await waits until that file holds all 3 bytes.
        backend.putObject(bucket, "predefined/welcome.m4a", new byte[]{1, 2, 3}, "audio/mp4");
        AudioFileManager.getInstance().downloadPredefinedAudioIfNeeded();
        File predefined = new File(MediaStorage.getPredefinedMediaDir(), "welcome.m4a");
        await(() -> predefined.length() == 3);
    }

    private static Conversation oneToOne() {
        // The conversation id is null so the backend can assign one. Both participants are listed
        // as added by ME.
        return new Conversation(null, "Peer", null, null, false,
                Arrays.asList(new Participant(ME, 'o', ME), new Participant(PEER, 'o', ME)));
    }

    /**
     * This polls every 50 ms and fails with "timed out" once 15 seconds pass. A condition that is
     * already true returns at once, without sleeping.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The app's MQTT client for the user id stored when it is made, with the given callbacks. */
    private static final class Device extends MqttClient {
        Device(AWSIotMqttNewMessageCallback deviceCallback, AWSIotMqttNewMessageCallback statusCallback) {
            super(deviceCallback, statusCallback, true);
        }

        /**
         * Disconnecting only when mqttManager is set makes close harmless for a client whose
         * manager was never created.
         */
        void close() {
            if (mqttManager != null) {
                mqttManager.disconnectAndInitialize();
            }
        }
    }
}
