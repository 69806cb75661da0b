/*
 * Turns a chat message into an invite for a receiver who is not a known user, by one of three
 * routes: a local MMS carrying the voice recording, an SMS queued through InviteScheduler, or an
 * upload that hands the invite to the cloud. sendLocal and sendGroupInvites move the work onto a
 * background thread. dispatchInvite and sendInvitesToParticipants then choose a route by invite
 * type and number region. prepareToSendSms fetches a template and short URL before sendSmsOrMms
 * sends. Template, short URL and send failures go through markInviteFailed, which logs them and
 * falls back to the cloud route.
 */
package ai.pop.talk.invites;

import ai.pop.talk.amplitude.UserPropertiesTracker;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.InviteTemplateDetails;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.PopchatPhoneNumber;
import ai.pop.talk.model.SMSBody;
import ai.pop.talk.model.ShortUrl;
import ai.pop.talk.sending.BaseSender;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageType;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.InviteHelper;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;
import ai.pop.talk.database.AudioFileManager;

import timber.log.Timber;
import com.appscope.prefs.AppContextHolder;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.android.mms.smil.SmilHelper;
import com.google.i18n.phonenumbers.NumberParseException;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

/**
 * Sends invite to user contacts.
 */
public class InviteSender extends BaseSender {

    /**
     * Created eagerly when the class loads; getInstance only returns it.
     */
    private final static InviteSender instance = new InviteSender();

    /**
     * Emits the conversation id after a missed-call invite is forwarded, unless the smart response
     * notification was accepted. Emission happens on the background thread that dispatched the
     * invite.
     */
    public final static io.reactivex.subjects.PublishSubject<String> smsSubject = io.reactivex.subjects.PublishSubject.create();

    public synchronized static InviteSender getInstance() {
        return instance;
    }

    private InviteSender() { }


    /**
     * Runs the check and send off the caller's thread, since the later steps fetch users,
     * templates and short URLs.
     */
    public void sendLocal(final InviteProperties inviteProperties) {
        TaskRunner.runInBackground("sendLocalSms", () -> sendSmsInvite(inviteProperties));
    }

    private void sendSmsInvite(InviteProperties inviteProperties) {

        Conversation conversation =
            ConversationCache.getInstance().getConversation(inviteProperties.getConversationId());

        // Group conversations stop here; their members are invited through sendGroupInvites.
        if (conversation.isGroup())
            return;

        sendIfUnknown(inviteProperties);
    }

    private void sendIfUnknown(InviteProperties inviteProperties) {
        // An invite goes out only when getOrFetchUser returns null for the receiver.
        if (UserUtils.getOrFetchUser(inviteProperties.getReceiverId()) == null) {
            dispatchInvite(inviteProperties);
        }
    }

    /**
     * Wrapping the reason in a RuntimeException logs a stack trace. Only the hashed receiver
     * number appears in it.
     */
    private void logSmsFailure(String reasonToLog, InviteProperties inviteProperties) {
            Timber.w(new RuntimeException("SMS send failed. Reason : " + reasonToLog +
                                            " Receiver: " + inviteProperties.getReceiverNumberHashedId()));
    }

    /**
     * Records a failed local send and hands the invite to the cloud instead. smsText is a failure
     * description, not an invite body, and it replaces messageBody before the event is logged and
     * the body is forwarded.
     */
    public void markInviteFailed(String reason,
                                  String smsText,
                                  InviteProperties inviteProperties) {

        inviteProperties.setEvent("Invite Failed");
        inviteProperties.setReason(reason);
        inviteProperties.setMessageBody(smsText);
        InviteHelper.logInviteEvent(inviteProperties);

        inviteProperties.setMessageType(SenderMessageType.INVITE);
        AnalyticsEvents.logInviteSent(inviteProperties, inviteProperties.getReceiverId());

        forwardSmsInviteToCloud(inviteProperties, inviteProperties.getReceiverId());
        logSmsFailure(reason, inviteProperties);
    }


    /**
     * Writes the MMS PDU to a randomly named file in the cache directory and gives SmsManager a
     * content URI for it. The outcome comes back as the MMS_SENT_ACTION broadcast, which carries
     * the invite and the file path.
     */
    private void sendMms(InviteProperties props,
                         String threadId) throws Exception {

        String randomSuffix = String.valueOf(Math.abs(new Random().nextLong())) + ".dat";
        String fileName = "send." + randomSuffix;
        File mSendFile = new File(AppContextHolder.getContext().getCacheDir(), fileName);

        Intent broadcastIntent = new Intent("ai.pop.talk.MMS_SENT_ACTION");
        // Addressed to this app, or Android 8+ keeps the broadcast from the manifest receiver.
        broadcastIntent.setPackage(AppContextHolder.getContext().getPackageName());
        Bundle extras = new Bundle();
        extras.putParcelable("inviteProperties", props);
        broadcastIntent.putExtra("inviteBundle", extras);

        // threadId is the receiver's number with plus, used as the recipient list.
        byte[] pduData = buildMmsPdu(AppContextHolder.getContext(), threadId, props.getSenderMessage(), props.getMessageBody());

        if (pduData != null) {
            Timber.i("sendMms, pdu length: %s", pduData.length);
        } else {
            Timber.e("sendMms, pdu is null");
        }

        broadcastIntent.putExtra("file_path", mSendFile.getPath());

        // The URI names the file only by its bare cache file name, under the package's
        // MmsFileProvider authority.
        Uri contentUri = (new Uri.Builder())
                .authority(AppContextHolder.getContext().getPackageName() + ".MmsFileProvider")
                .path(fileName)
                .scheme("content")
                .build();

        // A random request code keeps this pending intent apart from those of earlier MMS sends.
        int requestCode = new Random().nextInt();
        PendingIntent pending = PendingIntent.getBroadcast(AppContextHolder.getContext(), requestCode, broadcastIntent,
                PendingIntent.FLAG_ONE_SHOT);

        // Write out the pdu
        try (FileOutputStream writer = new FileOutputStream(mSendFile)) {
            // If the PDU is null, write throws a NullPointerException. The catch deletes the file
            // and rethrows, so sendSmsOrMms marks the invite failed.
            writer.write(pduData);
        } catch (Exception e) {
            mSendFile.delete();
            throw e;
        }


        if (contentUri != null) {
            SmsManager smsManager = SmsManager.getDefault();
            // Passing null for the location URL and config overrides leaves both to the platform
            // defaults.
            smsManager.sendMultimediaMessage(AppContextHolder.getContext(), contentUri, null, null, pending);
        } else {
            Timber.e("Error writing sending Mms");
            pending.send(SmsManager.MMS_ERROR_IO_ERROR);
        }

    }

    private byte[] buildMmsPdu(Context context,
                               String to,
                               SenderMessage senderMessage,
                               String smsText) throws Exception {

        SendReq sendReq = new SendReq();
        String line1Number = getPhoneNumber(context);
        if (!TextUtils.isEmpty(line1Number)) {
            sendReq.setFrom(new EncodedStringValue(line1Number));
        }

        // to may hold several space-separated numbers, and each becomes a recipient.
        String[] recipients = to.split(" ");
        EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(recipients);
        if (encodedNumbers != null) {
            sendReq.setTo(encodedNumbers);
        }

        sendReq.setDate(System.currentTimeMillis() / 1000);
        PduBody pduBody = new PduBody();

        // Audio is added before text, so after the SMIL insert the part order is SMIL, audio,
        // text.
        int audioSize = addAudioPart(pduBody, senderMessage);
        int textSize = addTextPart(pduBody, smsText);

        // create the SMIL part
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The SMIL layout is generated from the parts already in the body, so it has to follow
        // both media parts.
        com.android.mms.dom.smil.parser.SmilXmlSerializer.serialize(SmilHelper.createSmilDocument(pduBody), out);
        PduPart part = new PduPart();
        part.setContentId("smil".getBytes());
        part.setContentLocation("smil.xml".getBytes());
        part.setContentType("application/smil".getBytes());
        part.setData(out.toByteArray());
        // Index 0 places the SMIL ahead of the media parts.
        pduBody.addPart(0, part);

        sendReq.setBody(pduBody);

        // set the content type after seting the body
        sendReq.setContentType(
                "application/vnd.wap.multipart.mixed".getBytes());

        // Counts only the audio and text bytes, not the SMIL. For example, 40000 bytes of audio
        // and 120 bytes of text give 40120.
        sendReq.setMessageSize(textSize+ audioSize);

        sendReq.setMessageClass("personal".getBytes());

        PduComposer composer = new PduComposer(context, sendReq);
        byte[] bytesToSend = composer.make();

        return bytesToSend;
    }


    private int addTextPart(
            PduBody pduBody,
            String smsText) {
        Timber.i("addTextPart");
        PduPart part = new PduPart();
        // 106 is the MIBenum of UTF-8
        part.setCharset(106);
        part.setContentType("text/plain".getBytes());
        // The sender's display name serves as both content location and content id of the text
        // part.
        part.setContentLocation(UserUtils.getUserName().getBytes());
        part.setContentId(UserUtils.getUserName().getBytes());
        Timber.i("addTextPart: %s", smsText);
        // getBytes uses the platform default charset, which is UTF-8 on Android, matching charset
        // 106.
        part.setData(smsText.getBytes());
        pduBody.addPart(part);
        Timber.i("addTextPart completed");
        return part.getData().length;
    }

    private int addAudioPart(
            PduBody pduBody,
            Message senderMessage) throws Exception {
        Timber.i("addAudioBody");
        // The whole recording is read into memory. If the file is missing, FileUtils throws and
        // the MMS is abandoned.
        File audioFile = AudioFileManager.getInstance().getAudioFile(senderMessage);

        PduPart part = new PduPart();
        part.setContentType("audio/mp4".getBytes());
        // The attachment takes the first word of the sender's name plus .m4a, so a two-word name
        // keeps only its first word.
        part.setContentLocation((UserUtils.getUserName().split(" "))[0].concat(".m4a").getBytes());
        part.setContentId(audioFile.getName().getBytes());
        part.setData(FileUtils.readFileToByteArray(audioFile));
        pduBody.addPart(part);
        Timber.i("addAudioBody completed");
        return part.getData().length;
    }

    /**
     * Can return null or an empty string, and buildMmsPdu checks for both.
     */
    @SuppressLint("MissingPermission")
    private String getPhoneNumber(Context context) {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
    }


    /**
     * Builds and sends one local invite. It builds the message event request that is shortened
     * into the invite link, fetches the locale template, fills it for attempt 1 and sends. Each
     * failure records its own InviteError reason and returns without sending.
     */
    private void prepareToSendSms(InviteProperties properties) {

        Timber.d("### prepareToSendSms");

        String locale = TalkUtils.getLocaleTag();

        // Advances before any failure check, so the index also moves for invites that later fail.
        UserUtils.incrementInviteIndex();

        String uploadVerifiedContacts = UserUtils.buildMessageEventRequest(
                                                    properties.getMessageTime(),
                                                    InviteHelper.getInviteTypeOrDefault(properties).getValue(),
                                                    properties.getMessageId(),
                                                    properties.getReceiverId(),
                                                    properties.getConversationId(),
                                                    UserUtils.getNextGeneration()).toString();

        try {

            String inviteTemplateType = InviteHelper.getSmsTemplateType(properties);

            InviteTemplateDetails templateDetails =
                InviteHelper.fetchSmsTemplate(locale, inviteTemplateType);

            if (templateDetails == null) {
                String reasonToLog =
                    InviteHelper.InviteError.GetSMSTemplateFailed.name();
                String smsText = "Failed to fetch inviteTemplateDetails for locale : " + locale +
                                 " template type : " + inviteTemplateType;
                markInviteFailed(reasonToLog, smsText, properties);
                return;
            }

            properties.setFormatVersion(templateDetails.getFormatVersion());
            // Stored on the properties for logging; sendSmsOrMms reads isMms from the template
            // itself.
            properties.setMMS(templateDetails.isMms());

            // Exceptions from shortening and from template filling are both reported as
            // GetShortURLFailed. sendSmsOrMms catches its own.
            try {

                ShortUrl shortUrl = InviteHelper.shortenUrl(uploadVerifiedContacts);

                if (shortUrl == null) {
                    String reasonToLog =
                        InviteHelper.InviteError.ShortUrlNotAvailable.name();
                    String smsText = "Invalid short url data while sending invite ";
                    markInviteFailed(reasonToLog, smsText, properties);
                    return;
                }

                String messageBody = null;

                // Groups use the group template filler with no receiver id; single invites fill in
                // the receiver.
                if(properties.isGroup()) {
                    messageBody =
                        InviteHelper.fillGroupTemplate(
                            templateDetails.getTemplateForAttempt(1),
                            shortUrl.getShortUrl(),
                            properties);
                } else {
                    messageBody =
                        InviteHelper.fillTemplate(
                            templateDetails.getTemplateForAttempt(1),
                            properties.getReceiverId(),
                            shortUrl.getShortUrl(),
                            properties);
                }

                Timber.v("### messageBody %s", messageBody);

                properties.setMessageBody(messageBody);

                properties.setShortUrl(shortUrl.getShortUrl());
                // Kept for retries: the scheduler compares attempt numbers with the template count
                // and picks each attempt's template from these details.
                properties.setInviteTemplateDetails(templateDetails);

                // Below Lollipop nothing is sent, and the invite falls back to the cloud through
                // markInviteFailed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    sendSmsOrMms(properties, templateDetails, messageBody);

                } else {

                    String reasonToLog = InviteHelper.InviteError.cantSendMMSVersionBelowLollipop.name();
                    String smsText = "Cannot send mms as version is: " + Build.VERSION.SDK_INT;
                    markInviteFailed(reasonToLog, smsText, properties);

                }

            } catch (Exception ex) {

                String reasonToLog = InviteHelper.InviteError.GetShortURLFailed.name();
                String smsText = "Failed to get short url " + ex.getMessage();
                markInviteFailed(reasonToLog, smsText, properties);

            }

        } catch (Exception ex) {

            // Catches template lookup errors and anything else that escapes the inner block,
            // including an exception thrown inside the inner catch.
            String reasonToLog = InviteHelper.InviteError.GetSMSTemplateFailed.name();
            String smsText = "Failed to get sms template " + ex.getMessage();
            markInviteFailed(reasonToLog, smsText, properties);

        }
    }

    /**
     * canSendAsSms returning true sends the voice note at once as MMS, logged and flushed before
     * the send. False queues a text SMS through a new InviteScheduler, which staggers it behind
     * earlier invites.
     */
    private void sendSmsOrMms(InviteProperties inviteProperties,
                              InviteTemplateDetails inviteTemplateDetails,
                              String messageBody) {
        AnalyticsEvents.logDebugSendInvite(inviteProperties.getReceiverId(), "sendLocalSms");
        try {
            if (canSendAsSms(inviteProperties, inviteTemplateDetails.isMms())) {
                InviteHelper.trackInvite("Invite", inviteProperties);
                AnalyticsEvents.trackAndFlush(inviteProperties.getReceiverId());
                sendMms(inviteProperties, inviteProperties.getReceiverNumberWithPlus());
            } else {
                InviteScheduler inviteScheduler = new InviteScheduler();
                inviteScheduler.enqueueInvite(inviteProperties);
            }

        } catch (Exception ex) {

            // Reached on PDU build, file write or MMS send errors; the invite then goes to the
            // cloud.
            Timber.w(ex);

            markInviteFailed(InviteHelper.InviteError.mmsSendingFailed.name(), ex.getMessage(), inviteProperties);

        }
    }

    private void dispatchInvite(InviteProperties inviteProperties) {

        String userId = inviteProperties.getReceiverId();

        // A number that fails to parse is treated as domestic and goes to the local send path.
        boolean isInDifferentRegion = false;

        try {
            isInDifferentRegion = PhoneContactHelper.isNumberInDifferentRegion(userId);
        } catch (NumberParseException e) {
            Timber.w(e);
        }

        // Missed-call invites are never sent locally. The SMS body is forwarded synchronously on
        // this thread, and the total-invite counter is not incremented here.
        if (InviteHelper.getInviteTypeOrDefault(inviteProperties).equals(InviteType.AUTO_RESPONSE_MISSED_CALL)) {

            Timber.v("### forward missed call invite to cloud");
            inviteProperties.setReason(InviteHelper.InviteError.MissedCallInvite.name());
            AnalyticsEvents.logInviteSent(inviteProperties, userId);

            SMSBody smsBody = InviteHelper.buildSmsBody(inviteProperties, userId);
            String jsonBody = JsonUtils.getGson().toJson(smsBody);

            try {
                InviteHelper.forwardSmsInvite(jsonBody);

                if (AppContextHolder.get(PreferenceKeys.smartResponseNotificationAccepted)) {
                    Timber.v("Smart response notification accepted");
                } else {
                    // Notifies subscribers only while the smart response notification has not been
                    // accepted.
                    smsSubject.onNext(inviteProperties.getConversationId());
                }

            } catch (Exception ex) {
                Timber.w(ex);
            }
        } else if (!InviteHelper.getInviteTypeOrDefault(inviteProperties).equals(InviteType.SMS_RESPONSE_NO_INVITE) ) {
            // SMS_RESPONSE_NO_INVITE skips this block and sends nothing. International numbers are
            // sent to the cloud under their parsed user id; domestic ones are sent locally.
            if (isInDifferentRegion) {
                Timber.v("### uploading message to cloud");

                PopchatPhoneNumber popchatPhoneNumber = PhoneContactHelper.parsePhoneNumber(userId);

                inviteProperties.setReason(InviteHelper.InviteError.InternationalNumber.name());
                AnalyticsEvents.logInviteSent(inviteProperties, popchatPhoneNumber.asUserId());
                forwardSmsInviteToCloud(inviteProperties, popchatPhoneNumber.asUserId());
            } else {
                prepareToSendSms(inviteProperties);
            }
        }
    }

    /**
     * The type fields are set before the background task starts, so every participant's properties
     * are built from the updated message.
     */
    public void sendGroupInvites(Conversation conversation, SenderMessage senderMessage) {

        List<Participant> participants = conversation.getParticipants();

        senderMessage.setMessageType(SenderMessageType.INVITE);
        senderMessage.setInviteType(InviteType.MESSAGE_INVITE);

        TaskRunner.runInBackground("start sending group invites",
               () -> sendInvitesToParticipants(participants, senderMessage)
        );
    }

    private void sendInvitesToParticipants(List<Participant> participants, SenderMessage senderMessage) {
        for (Participant participant : participants) {

            Boolean isRegistered = participant.isRegistered();

            // Participants with an unknown registration state or privilege 'o' are skipped with
            // only a warning.
            if (isRegistered == null || participant.getPrivilege() == 'o') {

                Timber.w("### received participant registered value as null or %s", participant.getPrivilege());

            } else if (isRegistered) {

                Timber.v("this participant is registered %s", participant.getUserId());

            } else {

                // send invitation
                InviteProperties inviteProperties =
                    InviteHelper.createInviteProperties(senderMessage, participant.getUserId());

                String participantNumber = participant.getUserId();

                boolean isInDifferentRegion = false;

                try {
                    isInDifferentRegion = PhoneContactHelper.isNumberInDifferentRegion(participantNumber);
                } catch (NumberParseException e) {
                    Timber.w(e);
                }

                // Same regional split as dispatchInvite: a failed parse leaves the flag false, so
                // the invite is sent locally.
                if (isInDifferentRegion) {

                    inviteProperties.setReason(InviteHelper.InviteError.InternationalNumber.name());
                    AnalyticsEvents.logInviteSent(inviteProperties, participant.getUserId());
                    forwardSmsInviteToCloud(inviteProperties, participant.getUserId());
                } else {
                    prepareToSendSms(inviteProperties);
                }

                Timber.v("this participant is not registered %s", participant.getUserId());
            }
        }
    }

    /**
     * Example: a duration of 45000 with an MMS template for one receiver and no attachments gives
     * true. A duration of 60000 or more, a group or an attachment gives false, and the invite
     * becomes a plain SMS.
     */
    private boolean canSendAsSms(InviteProperties props, boolean isMms) {
        return (props.getDuration() < 60000
                && isMms
                && !props.isGroup()
                && !props.hasAttachments() );
    }


    /**
     * The body is serialized on the caller's thread and uploaded on a background one. The caller
     * does not wait and never sees an upload failure.
     */
    private static void forwardSmsInviteToCloud(InviteProperties inviteProperties, String receiverUserId) {

        SMSBody smsBody = InviteHelper.buildSmsBody(inviteProperties, receiverUserId);
        String jsonBody = JsonUtils.getGson().toJson(smsBody);

        TaskRunner.runInBackground("forwardSmsInviteToCloud", () -> InviteSender.uploadSmsInvite(jsonBody));
    }

    private static void uploadSmsInvite(String jsonBody) {

        try {

            InviteHelper.forwardSmsInvite(jsonBody);
            // The total-invite count and user properties are updated only after the forward call
            // returns without throwing.
            UserUtils.incrementTotalInvitesCount();
            UserPropertiesTracker.getInstance().refresh();

            Timber.v("successfully forwarded sms invite to cloud");

        } catch (Exception ex) {

            // Failures are only logged, and the upload is not retried.
            Timber.w(ex);

        }
    }
}
