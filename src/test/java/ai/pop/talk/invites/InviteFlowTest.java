/*
 * Runs the invite path for a receiver who is not an app user, from MessageWorkflow.onMessageSent
 * through a local backend, Robolectric's shadow SmsManager and a WorkManager whose executor only
 * queues its tasks. Set-up registers the user, points WorkManager at that queue and clears earlier
 * SMS and MMS params; tear-down puts back the locale and the WorkManager delegate. Each test
 * builds a stored conversation and sent voice message with the helpers, calls onMessageSent, then
 * steps queued tasks with runNextWorker. It polls with waitFor, which idles the main looper
 * between checks, until an SMS, a backend request or an invitee count appears. The last test calls
 * InviteScheduler.shouldRetry directly.
 */
package ai.pop.talk.invites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.InviteTemplateDetails;
import ai.pop.talk.model.InviteesInfo;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.Participant;
import ai.pop.talk.sms.DeviceMessages;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.statemachine.sender.SenderMessageType;
import ai.pop.talk.utils.MediaStorage;
import ai.pop.talk.utils.MessageWorkflow;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus;
import com.appscope.prefs.AppContextHolder;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import localbackend.LocalBackend;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Invites to people who are not app users: from the sent message (MessageWorkflow.onMessageSent,
 * as MqttSender calls it) through InviteSender, the template and short link from the local
 * backend, InviteScheduler's WorkManager workers and SmsManager, to the sent reports heard by
 * InviteResultReceiver. The workers' doWork runs when a test lets it (runNextWorker), so each send
 * and retry can be looked at in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFlowTest {

    /**
     * ME is the registered user and the first participant of every conversation built here;
     * numbers carry no '+', and the sends are expected to add it, as in "+" + FRIEND.
     */
    static final String ME = "14155550100";
    static final String FRIEND = "14155550123";

    private LocalBackend backend;
    /**
     * Every task WorkManager would execute lands here and runs only when runNextWorker takes it,
     * so the queue's size tells whether a send or follow-up attempt has been queued.
     */
    private final LinkedBlockingQueue<Runnable> workers = new LinkedBlockingQueue<>();
    private ShadowSmsManager sms;
    /**
     * Default locale as found before set-up, put back after each test because tests switch it to
     * US or FRANCE.
     */
    private Locale locale;

    @Before
    public void registeredUserAndWorkManager() {
        // reset clears templates, users, short links and recorded requests, so counts such as
        // shortLinks().size() only see the current test.
        backend = LocalBackend.start();
        backend.reset();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the registration flag and name are stored before any
        // invite code reads them.
        app.getSharedPreferences("user_prefs", 0).edit()
                .putBoolean("isUserRegistered", true).putString("user_name", "Ann Lee").commit();
        AppContextHolder.put(PreferenceKeys.userId, ME);
        AppContextHolder.put(PreferenceKeys.countryCode, "us");
        AppContextHolder.put(PreferenceKeys.acquirerInfo, new AcquirerInfo("Self", "Organic", null, null, 0, null));

        // WorkManager as its initializer builds it, except that the workers' doWork waits for the test.
        Configuration configuration = new Configuration.Builder().setExecutor(workers::add).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));

        // Clearing the last sent params lets waitForSms and the null checks see only messages sent
        // by the current test.
        DeviceMessages.installSmsService();
        sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentMultipartTextMessageParams();
        sms.clearLastSentMultimediaMessageParams();
        locale = Locale.getDefault();
        // US makes the template lookup ask for template-v7-en-US.json, the file most tests put in
        // the backend.
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocaleAndWorkManager() {
        Locale.setDefault(locale);
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void voiceMessageToNonUserSendsOneInviteSmsWithTemplateAndShortLink() throws Exception {
        // Attempt 1 is the first template; ${smsText} takes the message's recipient text and
        // ${inviteLink} the short link.
        backend.putTemplate("template-v7-en-US.json", template(false,
                "Hi ${receiverName}, ${senderName} says \"${smsText}\" ${inviteLink}", "Still there? ${inviteLink}"));
        // The text has 41 characters; cut to 30 it reads "Can you pick me up at the stat", as the
        // assertion below expects.
        SenderMessage message = sentVoiceMessage(conversationWith(FRIEND), "Can you pick me up at the station at six?");

        // A Success delivery status starts the invite; the runNextWorker after it runs the queued
        // send, and waitForSms covers its random delay.
        MessageWorkflow.onMessageSent(message, MessageDeliveryStatus.Success);
        runNextWorker();
        ShadowSmsManager.TextMultipartParams sent = waitForSms();

        JsonObject link = backend.shortLinks().get(0);
        String shortUrl = "http://" + link.get("shortUrl").getAsString();
        assertEquals("+" + FRIEND, sent.getDestinationAddress());
        // The sender's text is cut to its first 30 characters.
        assertEquals(Collections.singletonList("Hi " + FRIEND + ", Ann Lee says \"Can you pick me up at the stat\" " + shortUrl),
                sent.getParts());
        // The long destination link identifies the invite by hashed receiver id, message id and
        // invite type.
        HttpUrl invite = HttpUrl.parse(link.get("destination").getAsString());
        assertEquals(UserUtils.getHashId(FRIEND), invite.queryParameter("inviteeId"));
        assertEquals(message.getMessageId(), invite.queryParameter("messageId"));
        assertEquals("MessageInvite", invite.queryParameter("type"));
        assertEquals(1, backend.shortLinks().size());
        assertEquals(1, sent.getSentIntents().size());
        assertEquals(1, sent.getDeliveryIntents().size());
        // No request reached the cloud's SMS endpoint, since the local send did not report a
        // failure.
        assertTrue(backend.smsRequests().isEmpty());
        // Its follow-up attempt is queued, not sent.
        waitFor(() -> !workers.isEmpty(), 10000);
        assertEquals(1, workers.size());
    }

    @Test
    public void failedSendIsForwardedToCloudAndRetrySendsNextTemplate() throws Exception {
        // Three attempt texts, keys "1" to "3"; the retry should pick "2".
        backend.putTemplate("template-v7-en-US.json", template(false,
                "First ${inviteLink}", "Second for ${receiverName} ${inviteLink}", "Third ${inviteLink}"));
        MessageWorkflow.onMessageSent(sentVoiceMessage(conversationWith(FRIEND), "hi"), MessageDeliveryStatus.Success);
        runNextWorker();
        ShadowSmsManager.TextMultipartParams first = waitForSms();
        String shortUrl = "http://" + backend.shortLinks().get(0).get("shortUrl").getAsString();
        assertEquals(Collections.singletonList("First " + shortUrl), first.getParts());

        // InviteScheduler queues the second attempt once the first is sent, before the report below
        // records the receiver as invited (after which no retry would be queued).
        waitFor(() -> !workers.isEmpty(), 10000);

        // The radio reports the send failed: InviteResultReceiver hands the invite to the cloud.
        sms.clearLastSentMultipartTextMessageParams();
        // send(code) hands the PendingIntent's result code to the receiver, here a generic radio
        // failure.
        first.getSentIntents().get(0).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        waitFor(() -> !backend.smsRequests().isEmpty(), 10000);
        JsonObject forwarded = backend.smsRequests().get(0);
        JsonObject contact = forwarded.getAsJsonArray("contacts").get(0).getAsJsonObject();
        assertEquals(FRIEND, contact.get("phoneNumber").getAsString());
        // The reason is built from the SmsManager result name, prefixed with SMSManagerFailed_.
        assertEquals("SMSManagerFailed_RESULT_ERROR_GENERIC_FAILURE", contact.get("reason").getAsString());
        assertEquals("MessageInvite", forwarded.get("type").getAsString());

        // The second attempt uses template 2 and the same link.
        int invites = invitesSentTo(FRIEND);
        runNextWorker();
        ShadowSmsManager.TextMultipartParams second = waitForSms();
        assertEquals(Collections.singletonList("Second for " + FRIEND + " " + shortUrl), second.getParts());
        // The receiver counts as invited since the first send, so no third attempt is queued: once the
        // second send is recorded, WorkManager holds the one retry that ran.
        waitFor(() -> invitesSentTo(FRIEND) == invites + 1, 10000);
        // getWorkInfosByTag returns a future; get() blocks until WorkManager answers.
        assertEquals(1, WorkManager.getInstance().getWorkInfosByTag(SmsInviteRetryWorker.class.getName()).get().size());
    }

    @Test
    public void shortVoiceMessageWithMmsTemplateGoesOutAsMmsAndItsFileIsDeletedWhenSent() throws Exception {
        // template(true, ...) sets the mms flag, which sends the invite as MMS.
        backend.putTemplate("template-v7-en-US.json", template(true, "Listen: ${inviteLink}"));
        SenderMessage message = sentVoiceMessage(conversationWith(FRIEND), "hi");
        // The audio file goes where the MMS path reads it, named after the message id with .m4a.
        Files.write(new File(MediaStorage.getAudioDir(), message.getMessageId() + ".m4a").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});

        MessageWorkflow.onMessageSent(message, MessageDeliveryStatus.Success);
        // No runNextWorker here: the MMS is sent without a queued worker, which workers.isEmpty()
        // confirms below.
        waitFor(() -> sms.getLastSentMultimediaMessageParams() != null, 10000);

        ShadowSmsManager.SendMultimediaMessageParams mms = sms.getLastSentMultimediaMessageParams();
        assertEquals("ai.pop.talk.MmsFileProvider", mms.getContentUri().getAuthority());
        // The content URI's last segment names the PDU file in the app's cache directory.
        File pdu = new File(RuntimeEnvironment.getApplication().getCacheDir(), mms.getContentUri().getLastPathSegment());
        // ISO_8859_1 maps each byte to one char, so ASCII text can be searched inside the binary
        // PDU.
        String pduText = new String(Files.readAllBytes(pdu.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pduText.contains("+" + FRIEND));
        assertTrue(pduText.contains("Listen: http://" + backend.shortLinks().get(0).get("shortUrl").getAsString()));
        assertTrue(workers.isEmpty());
        assertNull(sms.getLastSentMultipartTextMessageParams());

        mms.getSentIntent().send(Activity.RESULT_OK);
        // Idling the main looper lets the sent-result broadcast be handled before the file check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pdu.exists());
        assertTrue(backend.smsRequests().isEmpty());
    }

    @Test
    public void noTemplateInDeviceLocaleNorEnUsMarksInviteFailed() throws Exception {
        // FRANCE makes the first lookup ask for fr-FR; with en-US also gone, the fallback fails
        // too.
        Locale.setDefault(Locale.FRANCE);
        backend.removeTemplate("template-v7-en-US.json");

        MessageWorkflow.onMessageSent(sentVoiceMessage(conversationWith(FRIEND), "salut"), MessageDeliveryStatus.Success);
        waitFor(() -> !backend.smsRequests().isEmpty(), 10000);

        JsonObject forwarded = backend.smsRequests().get(0);
        JsonObject contact = forwarded.getAsJsonArray("contacts").get(0).getAsJsonObject();
        assertEquals("GetSMSTemplateFailed", contact.get("reason").getAsString());
        assertEquals(FRIEND, contact.get("phoneNumber").getAsString());
        // The forwarded request carries the device locale, not the fallback's.
        assertEquals("fr-FR", forwarded.get("locale").getAsString());
        List<String> asked = backend.requests().stream().filter(r -> r.contains("/sms/templates/")).collect(Collectors.toList());
        // Exactly two template requests: the device locale first, then the en-US fallback.
        assertEquals(2, asked.size());
        assertTrue(asked.get(0), asked.get(0).endsWith("template-v7-fr-FR.json"));
        assertTrue(asked.get(1), asked.get(1).endsWith("template-v7-en-US.json"));
        assertTrue(backend.shortLinks().isEmpty());
        assertTrue(workers.isEmpty());
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void usersAbroadAndMissedCallsGoToCloudAndAppUsersGetNoInvite() throws Exception {
        String user = "14155550177";
        // Shares the user's +1 country code but is in another region, so it is forwarded as
        // InternationalNumber.
        String abroad = "16135550123"; // Ottawa: +1 like the user, another region
        String caller = "14155550188";
        backend.putUser("{\"phoneNumber\":\"" + user + "\",\"name\":\"Bo\"}");

        MessageWorkflow.onMessageSent(sentVoiceMessage(conversationWith(user), "hi"), MessageDeliveryStatus.Success);
        // Waiting until the app user is stored locally ensures that lookup has finished before the
        // other two sends start.
        waitFor(() -> UserUtils.hasLocalUser(user), 10000);
        MessageWorkflow.onMessageSent(sentVoiceMessage(conversationWith(abroad), "hi"), MessageDeliveryStatus.Success);
        SenderMessage missedCall = sentVoiceMessage(conversationWith(caller), "call me");
        missedCall.setInviteType(InviteType.AUTO_RESPONSE_MISSED_CALL);
        missedCall.setMessageContext(MessageContext.MISSED_CALL);
        MessageWorkflow.onMessageSent(missedCall, MessageDeliveryStatus.Success);
        // Two requests, one for the number abroad and one for the missed call; the app user adds
        // none.
        waitFor(() -> backend.smsRequests().size() == 2, 10000);

        Map<String, String> reasons = new HashMap<>();
        Map<String, String> types = new HashMap<>();
        for (JsonObject request : backend.smsRequests()) {
            JsonObject contact = request.getAsJsonArray("contacts").get(0).getAsJsonObject();
            reasons.put(contact.get("phoneNumber").getAsString(), contact.get("reason").getAsString());
            types.put(contact.get("phoneNumber").getAsString(), request.get("type").getAsString());
        }
        assertEquals("InternationalNumber", reasons.get(abroad));
        assertEquals("MissedCallInvite", reasons.get(caller));
        assertEquals("AutoResponseMissedCall", types.get(caller));
        assertTrue(backend.shortLinks().isEmpty());
        assertTrue(workers.isEmpty());
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void retriesStopForGroupsInviteesAlreadyInvitedOrJoinedAndWhenTemplatesRunOut() {
        InviteScheduler scheduler = new InviteScheduler();
        InviteTemplateDetails twoTemplates = new InviteTemplateDetails();
        // Templates "1" and "2" only, so attempts 2 and 3 fall either side of the limit.
        twoTemplates.setTemplate(new HashMap<>(Map.of("1", "a", "2", "b")));

        InviteProperties invite = invite("14155550140", twoTemplates);
        // The second argument is the attempt number: 2 has a template, 3 has none.
        assertTrue(scheduler.shouldRetry(invite, 2));
        assertFalse("templates ran out", scheduler.shouldRetry(invite, 3));

        InviteProperties group = invite("14155550141", twoTemplates);
        group.setGroup(true);
        assertFalse("group", scheduler.shouldRetry(group, 2));

        // recordInvite marks the number as invited before the check.
        UserUtils.recordInvite("14155550142");
        assertFalse("already invited", scheduler.shouldRetry(invite("14155550142", twoTemplates), 2));

        // A user record in the backend makes this number count as joined.
        backend.putUser("{\"phoneNumber\":\"14155550143\",\"name\":\"Cy\"}");
        assertFalse("joined", scheduler.shouldRetry(invite("14155550143", twoTemplates), 2));
    }

    // ---- set-up helpers ----

    private static InviteProperties invite(String receiver, InviteTemplateDetails templates) {
        // Ids are built from the receiver, so each invite here is distinct and traceable to its
        // number.
        InviteProperties invite = new InviteProperties("m-" + receiver, receiver, UserUtils.getHashId(receiver),
                UserUtils.getUniqueId(), 12000, "+" + receiver, "c-" + receiver, TimeFormatter.nowUtcTimestamp(), 1,
                InviteType.MESSAGE_INVITE);
        invite.setInviteTemplateDetails(templates);
        return invite;
    }

    /**
     * Keys count from 1 in argument order: template(false, "A", "B") gives
     * {"mms":false,"formatVersion":"7","template":{"1":"A","2":"B"}}.
     */
    private static String template(boolean mms, String... attempts) {
        JsonObject texts = new JsonObject();
        for (int i = 0; i < attempts.length; i++) {
            texts.addProperty(String.valueOf(i + 1), attempts[i]);
        }
        JsonObject json = new JsonObject();
        json.addProperty("mms", mms);
        json.addProperty("formatVersion", "7");
        json.add("template", texts);
        return json.toString();
    }

    private static Conversation conversationWith(String other) {
        // A random id keeps conversations apart; the conversation is saved to the database and
        // cache so the invite path can find it by id.
        Conversation conversation = new Conversation("c-" + UUID.randomUUID(), "Friend", null,
                TimeFormatter.nowUtcTimestamp(), false,
                Arrays.asList(new Participant(ME, 'o', ME), new Participant(other, 'o', ME)));
        PopDatabaseHelper.getInstance().saveConversation(conversation);
        ConversationCache.getInstance().updateCaches(conversation);
        return conversation;
    }

    /**
     * A 12 s voice message as MessageHelper.sendMessage leaves it for a receiver who is no known
     * user (an invite of type MESSAGE_INVITE), stored and taken by MQTT.
     */
    private static SenderMessage sentVoiceMessage(Conversation conversation, String text) {
        String id = UUID.randomUUID().toString();
        // The message id is used twice and in the audio path "audio/<id>.m4a", in state
        // SEND_INITIATED with duration "0:12".
        SenderMessage message = new SenderMessage(new Message(id, id, "audio/" + id + ".m4a",
                TimeFormatter.nowUtcTimestamp(), ME, "0:12", SenderMessageState.SEND_INITIATED.getValue(),
                conversation.getConversationId(), null, null, null, 0, null));
        // This text is what ${smsText} is filled from.
        message.setRecipientKeyValue(text);
        message.setMessageType(SenderMessageType.INVITE);
        message.setInviteType(InviteType.MESSAGE_INVITE);
        message.setMessageContext(MessageContext.APP);
        // Stored so that onMessageSent acts on a known sender message.
        MessageDbUpdater.addSenderMessage(message);
        return message;
    }

    private static int invitesSentTo(String receiver) {
        // uniqueInvitees is keyed by receiver number; a number never invited counts 0.
        InviteesInfo info = AppContextHolder.get(PreferenceKeys.uniqueInvitees, new HashMap<>()).get(receiver);
        return info == null ? 0 : info.getNumberOfInvitesSent();
    }

    private void runNextWorker() throws InterruptedException {
        waitFor(() -> !workers.isEmpty(), 10000);
        // The task runs on the test thread, so its effects are done when this returns, apart from
        // work it posts elsewhere.
        workers.take().run();
    }

    /** InviteScheduler waits 0 to 19 s before it sends. */
    private ShadowSmsManager.TextMultipartParams waitForSms() {
        // 25 s is above the 19 s most delay, so a slow draw does not time out.
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null, 25000);
        return sms.getLastSentMultipartTextMessageParams();
    }

    /**
     * Polls every 10 ms, idling the main looper each time so posted callbacks and broadcasts run,
     * and fails with "timed out" once the deadline passes; an interrupt becomes an AssertionError.
     */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
