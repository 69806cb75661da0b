/*
 * Prepares and reports SMS invites. It picks a template file pattern from an invite's properties,
 * fetches that template with an en-US fallback, fills its placeholders with receiver, sender and
 * link values, shortens the invite link, and builds or posts the request body to the /sms path.
 * InviteProperties are built either from a SenderMessage or for automatic invites. They then drive
 * analytics events, which also read the stored invite index and pass through the acquirer step.
 * AppContextHolder preferences hold the shared state: the invite index and a per-receiver map of
 * the day each receiver was last marked as invited. Dual-SIM helpers compare the current user id
 * with each active SIM's number to pick a subscription to send from.
 */
package ai.pop.talk.utils;

import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.apiclient.ApiInterface;
import ai.pop.talk.apiclient.PopApiRequest;
import ai.pop.talk.apiclient.PopChatApiClient;
import ai.pop.talk.apiclient.RetrofitFactory;
import ai.pop.talk.auth.ApiFactory;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.invites.InviteProperties;
import ai.pop.talk.invites.InviteType;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.ContactInfo;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.InviteTemplateDetails;
import ai.pop.talk.model.SMSBody;
import ai.pop.talk.model.ShortUrl;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageType;
import ai.pop.talk.telephony.DeviceIdentity;
import ai.pop.talk.telephony.PhoneNumberHelper;
import ai.pop.talk.utils.json.JsonUtils;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.appscope.prefs.AppContextHolder;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;

import logging.core.Logger2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang.text.StrSubstitutor;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class InviteHelper {
    /**
     * JSON content type for the body that requestShortUrl posts to the short-url endpoint.
     */
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json");

    // Returned when no short url could be created
    public static final ShortUrl FALLBACK_SHORT_URL = new ShortUrl();

    static {
        FALLBACK_SHORT_URL.setShortUrl("http://chat.example/f5");
    }

    /**
     * Turns an SMS send result code into a log label, and -1 is the OK result. Codes not listed
     * fall to the default label.
     */
    public static String getSmsErrorMessage(int resultCode) {
        // Codes 1 to 8 map to fixed labels and any other value falls to the default. For example,
        // 2 gives the radio-off label and 42 gives "Unknown error code + 42".
        switch (resultCode) {
            case 1:
                return "SMSManagerFailed_RESULT_ERROR_GENERIC_FAILURE";
            case 2:
                return "SMSManagerFailed_RESULT_ERROR_RADIO_OFF";
            case 3:
                return "SMSManagerFailed_RESULT_ERROR_NULL_PDU";
            case 4:
                return "SMSManagerFailed_RESULT_ERROR_NO_SERVICE";
            case 5:
                return "SMSManagerFailed.RESULT_ERROR_LIMIT_EXCEEDED";
            case 6:
                return "SMSManagerFailed.RESULT_ERROR_FDN_CHECK_FAILURE";
            case 7:
                return "SMSManagerFailed.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED";
            case 8:
                return "SMSManagerFailed.SMSManagerFailed_RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED";
            case -1:
                return "Activity.RESULT_OK";

            default:
                return "Unknown error code + " + resultCode;
        }

    }

    /**
     * templateType is a format pattern with one %s slot for the locale, such as a value from
     * getSmsTemplateType. A null or empty tag becomes en-US. The method never returns null: if
     * neither request gives a template it throws a RuntimeException. An IOException from the call
     * is rethrown wrapped in a RuntimeException, and other exceptions pass through as declared.
     */
    public static InviteTemplateDetails fetchSmsTemplate(String tag, String templateType) throws Exception {
        try {
            if (TextUtils.isEmpty(tag)) {
                tag = "en-US";
            }

            InviteTemplateDetails smsTemplateBody = requestSmsTemplate(tag, templateType);

            // Retries once with en-US only when the first request used another locale, so en-US is
            // never requested twice.
            if (smsTemplateBody == null && !tag.equals("en-US")) {
                smsTemplateBody = requestSmsTemplate("en-US", templateType);
            }

            if (smsTemplateBody == null) {
                throw new RuntimeException("Failed to get inviteTemplateDetails " + tag);
            } else {
                return smsTemplateBody;
            }
        } catch (IOException exp) {
            throw new RuntimeException("Failed to make API call " + exp);
        }
    }

    private static InviteTemplateDetails requestSmsTemplate(String localeTag, String templateType) throws Exception {
        // The locale fills the pattern's slot, so "group-v7-%s.json" with "fr-FR" gives
        // "group-v7-fr-FR.json".
        String template = String.format(templateType, localeTag);
        Call<InviteTemplateDetails> query = RetrofitFactory.getApiRetrofit()
                .create(ApiInterface.class).getSMSTemplate(template);

        // Retrofit's execute runs the request synchronously on the calling thread.
        Response<InviteTemplateDetails> newResponse = query.execute();
        // Only status 200 counts. Any other status, including other 2xx codes, gives null, which
        // makes fetchSmsTemplate fall back or throw. A 200 with an empty body also gives null.
        if (newResponse.code() == 200) {
            return newResponse.body();
        }

        return null;
    }

    /**
     * Writes the event name into the properties before building, so later reads of getEvent, such
     * as in logInviteEvent, see this name. Unlike logInviteEvent, this event carries the receiver
     * hash, attempt number and the two delay values. It passes the message time rather than the
     * current time to the acquirer step, and it does not call trackAndFlush.
     */
    public static void trackInvite(String eventName, InviteProperties inviteProperties) {
        inviteProperties.setEvent(eventName);
        EventBuilder eventBuilder = new EventBuilder().setEventName(inviteProperties.getEvent())
                .setType(inviteProperties.getInviteType().getValue()).setSender(inviteProperties.getSenderNumberHashedId())
                .setReceiver(inviteProperties.getReceiverNumberHashedId()).setMessageBody(inviteProperties.getMessageBody())
                .setCloud(false).setMessageDuration(inviteProperties.getDuration())
                .setInviteAttempt(inviteProperties.getInviteAttempt())
                .setProperty("group", inviteProperties.isGroup())
                .setProperty("messageId", inviteProperties.getMessageId())
                .setProperty("formatVersion", inviteProperties.getFormatVersion())
                .setProperty("isMMS", inviteProperties.isMMS())
                .setProperty("usedText", inviteProperties.isUsedText())
                .setInviteIndex(AppContextHolder.get(PreferenceKeys.inviteIndex, 1))
                .setProperty("invites_delay", inviteProperties.getInviteDelay())
                .setProperty("invites_retry_delay", inviteProperties.getInviteRetryDelay());
        // The alternate-SIM property is added only when the properties were marked dual-SIM at
        // creation.
        if (inviteProperties.isDualSIM()) {
            eventBuilder.setAlternateSim(inviteProperties.isAlternateSim());
        }
        // The finished builder is handed to the acquirer step here rather than returned.
        AnalyticsEvents.setAcquirerProperties(eventBuilder, inviteProperties.getMessageTime());
    }

    /**
     * Builds one event per call. Dual-SIM invites take the branch that also records the alternate
     * SIM. Both branches use the current UTC time for the acquirer step and leave out the receiver
     * hash.
     */
    public static void logInviteEvent(InviteProperties inviteProperties) {
        if (inviteProperties.isDualSIM()) {
            logDualSimInvite(inviteProperties);
        } else {
            EventBuilder eventBuilder = new EventBuilder()
                    .setEventName(inviteProperties.getEvent())
                    .setMessageDuration(inviteProperties.getDuration())
                    .setReason(inviteProperties.getReason())
                    .setType(inviteProperties.getInviteType().getValue())
                    .setMessageBody(inviteProperties.getMessageBody())
                    .setSender(inviteProperties.getSenderNumberHashedId())
                    .setInviteIndex(AppContextHolder.get(PreferenceKeys.inviteIndex, 1))
                    .setCloud(false)
                    .setProperty("group", inviteProperties.isGroup())
                    .setProperty("formatVersion", inviteProperties.getFormatVersion())
                    .setProperty("isMMS", inviteProperties.isMMS())
                    .setProperty("messageId", inviteProperties.getMessageId());

            AnalyticsEvents.setAcquirerProperties(eventBuilder, TimeFormatter.nowUtcTimestamp());
        }
        // Runs after either branch, keyed by the receiver id, so both the single-SIM and dual-SIM
        // events are flushed the same way.
        AnalyticsEvents.trackAndFlush(inviteProperties.getReceiverId());

    }


    /**
     * Carries the same fields as the single-SIM branch of logInviteEvent plus the alternate-SIM
     * flag. It does no flushing itself, because logInviteEvent flushes after it returns.
     */
    private static void logDualSimInvite(InviteProperties inviteProperties) {
        EventBuilder eventBuilder = new EventBuilder()
                .setEventName(inviteProperties.getEvent())
                .setType(inviteProperties.getInviteType().getValue())
                .setMessageDuration(inviteProperties.getDuration())
                .setReason(inviteProperties.getReason())
                .setMessageBody(inviteProperties.getMessageBody())
                .setSender(inviteProperties.getSenderNumberHashedId())
                .setCloud(false)
                .setInviteIndex(AppContextHolder.get(PreferenceKeys.inviteIndex, 1))
                .setProperty("group", inviteProperties.isGroup())
                .setProperty("messageId", inviteProperties.getMessageId())
                .setProperty("formatVersion", inviteProperties.getFormatVersion())
                .setProperty("isMMS", inviteProperties.isMMS())
                .setAlternateSim(inviteProperties.isAlternateSim());

        AnalyticsEvents.setAcquirerProperties(eventBuilder, TimeFormatter.nowUtcTimestamp());
    }

    /**
     * Posts the given body unchanged to /sms, with JSON headers derived from that body. Any status
     * other than 200 throws. On success the response is parsed as a JSON string only to log it.
     * The reader is closed in the finally block even when parsing fails.
     */
    public static void forwardSmsInvite(String body) throws Exception {
        Logger2.debug("### sms service request body %s", body);

        ApiResponse response = new ApiFactory().build(PopChatApiClient.class).execute(new PopApiRequest()
                .withHttpMethod(HttpMethodName.POST)
                .withPath("/sms")
                .withBody(body)
                .withHeaders(TalkUtils.buildJsonHeaders(body)));

        if (response.getStatusCode() != 200) {
            throw new RuntimeException("Failed to make forwardSmsInviteToCloud API call with status code");
        }
        InputStreamReader reader = new InputStreamReader(response.getRawContent());
        try {
            String responseFromService = JsonUtils.getGson().fromJson(reader, String.class);
            Logger2.debug("### responseFromService %s", responseFromService);
        } finally {
            reader.close();
        }

    }

    /**
     * Builds a recipient list with exactly one entry, holding the receiver's first name, number
     * and the invite reason. An empty locale tag becomes en-US.
     */
    public static SMSBody buildSmsBody(InviteProperties inviteProperties, String receiverId) {
        Logger2.debug("smsText %s ", inviteProperties.getSmsText());
        String receiverName = PhoneContactHelper.getFirstName(receiverId);
        ContactInfo receiverInfo = new ContactInfo();
        receiverInfo.setName(receiverName);
        receiverInfo.setPhoneNumber(receiverId);
        receiverInfo.setReason(inviteProperties.getReason());

        List<ContactInfo> requestsList = new ArrayList<>();
        requestsList.add(receiverInfo);

        String localeTag = TalkUtils.getLocaleTag();
        if (TextUtils.isEmpty(localeTag)) localeTag = "en-US";

        // The acquirer info is used below without a null check, so this method needs it to be
        // stored in preferences already.
        AcquirerInfo info = AppContextHolder.get(PreferenceKeys.acquirerInfo);

        // The invite type goes through getInviteTypeOrDefault, so a null type is sent as
        // MESSAGE_INVITE.
        return new SMSBody(inviteProperties.getSenderMessage(),
                7,
                localeTag,
                getInviteTypeOrDefault(inviteProperties).getValue(),
                requestsList,
                inviteProperties.getSmsText(),
                UserUtils.getNextGeneration(),
                info.getAcquirerOriginationTime(),
                info.getAcquirerId(),
                info.getAcquirerChannel(),
                UserUtils.getUserName(),
                UserUtils.getUserId());
    }


    /**
     * Checks run in order and the first match wins. For example, a group invite with attachments
     * gets the group pattern. Attachments count only when no transcript is attached. The invite
     * type is compared with equals, so it must be set here. When nothing matches, a warning is
     * logged and null is returned, and fetchSmsTemplate cannot format a null pattern.
     */
    public static String getSmsTemplateType(InviteProperties inviteProperties) {
        if (inviteProperties.getInviteType().equals(InviteType.AUTO_RESPONSE_MISSED_CALL)) {
            return "missed-call-v7-%s.json";
        } else if (inviteProperties.isGroup()) {
            return "group-v7-%s.json";
        } else if (inviteProperties.hasAttachments() && !inviteProperties.isTranscriptAttached()) {
            return "attachment-v7-%s.json";
        } else if (inviteProperties.isAudioMessage()) {
            return "template-v7-%s.json";
        } else if (inviteProperties.isFiveFavoriteInvite()) {
            return "five-favorite-invite-template-v7-%s.json";
        }

        Logger2.warn(new RuntimeException("getSmsTemplateType, not able to handle this case"));
        return null;
    }


    /**
     * Fills ${key} placeholders using StrSubstitutor's default syntax. senderName is always "I".
     * The conversation must be in ConversationCache, because its name and participants are read
     * without a check.
     */
    public static String fillGroupTemplate(String templateData, String inviteLink, InviteProperties inviteProperties) {
        Map<String, Object> valuesMap = new HashMap<>();
        valuesMap.put("senderName", "I");
        Conversation conversation = ConversationCache.getInstance().getConversation(inviteProperties.getConversationId());
        valuesMap.put("groupName", conversation.getName());
        // Three or more participants give size minus 2, otherwise size minus 1. For example, 5
        // participants give 3 and 2 participants give 1.
        valuesMap.put("count", conversation.getParticipants().size() >= 3 ? conversation.getParticipants().size() - 2 : conversation.getParticipants().size() - 1);
        valuesMap.put("inviteLink", inviteLink);

        StrSubstitutor sub = new StrSubstitutor(valuesMap);
        String resolvedString = sub.replace(templateData);
        Logger2.debug("### modified message template %s", resolvedString);
        return resolvedString;
    }


    /**
     * Fills the same placeholder syntax as fillGroupTemplate, with receiverName, smsText,
     * senderName and inviteLink.
     */
    public static String fillTemplate(String templateData, String receiverId, String inviteLink, InviteProperties inviteProperties) {
        Map<String, Object> valuesMap = new HashMap<>();
        Contact contact = PhoneContactHelper.getContactByNumber(AppContextHolder.getContext(), receiverId);
        // Uses the first space-separated word of the contact name. For example, a contact named
        // "Ana Maria Lopez" gives "Ana". With no contact or no name, the raw receiverId is used
        // instead.
        String receiverName = contact != null && contact.getContactName() != null ? contact.getContactName().split(" ")[0] : receiverId;

        // Text longer than 30 characters is cut to its first 30, so 45 characters become 30.
        // Shorter, empty or null text is kept as it is.
        String smsText = !TextUtils.isEmpty(inviteProperties.getSmsText()) && inviteProperties.getSmsText().length() > 30 ? inviteProperties.getSmsText().substring(0, 30) : inviteProperties.getSmsText();

        valuesMap.put("receiverName", receiverName);
        valuesMap.put("smsText", smsText);
        valuesMap.put("senderName", UserUtils.getUserName());
        valuesMap.put("inviteLink", inviteLink);

        StrSubstitutor sub = new StrSubstitutor(valuesMap);
        String resolvedString = sub.replace(templateData);
        Logger2.debug("### modified message template %s", resolvedString);
        return resolvedString;
    }

    /**
     * A null invite type becomes MESSAGE_INVITE, and any set type is returned unchanged.
     */
    public static InviteType getInviteTypeOrDefault(InviteProperties inviteProperties) {
        InviteType inviteType = inviteProperties.getInviteType();
        return inviteType != null ? inviteType : InviteType.MESSAGE_INVITE;
    }


    /*
    * Returns the short url with an http:// prefix, or null when no short url was received
    * */
    public static ShortUrl shortenUrl(String longUrl) {
        ShortUrl shortUrl = requestShortUrl(longUrl);
        if (shortUrl == null || shortUrl.getShortUrl() == null) {
            return null;
        } else {
            String shortUrlString = shortUrl.getShortUrl();
            if (!shortUrlString.startsWith("http://")) {
                shortUrl.setShortUrl("http://" + shortUrlString);
            }
            Logger2.debug("#### short url response %s", shortUrl.getShortUrl());
        }
        return shortUrl;
    }


    /**
     * Runs synchronously and never returns null. A non-200 status, an unsuccessful response, a
     * null body or any exception all yield FALLBACK_SHORT_URL, and the request body is logged with
     * the failure.
     */
    public static ShortUrl requestShortUrl(String inviteUrl) {
        String template = buildShortUrlBody(inviteUrl);
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, template);
        Logger2.debug("### request body %s", template);


        Call<ShortUrl> call = RetrofitFactory.getSecondaryRetrofit().create(ApiInterface.class).createShortUrl(requestBody);
        try {
            Response<ShortUrl> response = call.execute();
            if (response.code() != 200 || !response.isSuccessful() || response.body() == null) {
                Logger2.warn("Get shortUrl failed with status %s and request %s ", response.code(), template);
                return FALLBACK_SHORT_URL;
            }

            return response.body();
        } catch (Exception e) {
            Logger2.error(e, "Failed with error %s creating shortUrl %s", e.getMessage(), template);
            return FALLBACK_SHORT_URL;
        }
    }

    /**
     * Produces {"destination": inviteUrl, "domain": {"fullName": domain}}. A JSONException is only
     * logged, and the object is returned with whatever keys were put before it.
     */
    private static String buildShortUrlBody(String inviteUrl) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("destination", inviteUrl);
            jsonObject.put("domain", new JSONObject().put("fullName", MediaUrls.getPopRebrandlyDomain()));
        } catch (JSONException e) {
            Logger2.warn(e);
        }

        return jsonObject.toString();
    }

    /**
     * Requires API 22. isDualSimSupported checks for that before invite properties are marked
     * dual-SIM. Returns -1 when no active SIM matches the user.
     */
    @TargetApi(22)
    public static int getDualSimSubscriptionId() {
        SubscriptionManager sm = SubscriptionManager.from(AppContextHolder.getContext());
        // findSubscriptionId treats a null or empty list as no match.
        List<SubscriptionInfo> availableSubscriptionInfos = sm.getActiveSubscriptionInfoList();
        return findSubscriptionId(availableSubscriptionInfos);
    }


    /**
     * Needs both a device reported as dual-SIM ready and API 22 or higher, the level at which
     * SubscriptionManager is available.
     */
    private static boolean isDualSimSupported() {
        return DeviceIdentity.isDualSimReady() && Build.VERSION.SDK_INT >= 22;
    }

    @TargetApi(22)
    public static int findSubscriptionId(List<SubscriptionInfo> subscriptionInfoList) {
        Logger2.info("#### dual sim subscription list %s", subscriptionInfoList);
        SubscriptionInfo myDualSimSubInfo = null;
        if (subscriptionInfoList != null && !subscriptionInfoList.isEmpty()) {
            for (SubscriptionInfo info : subscriptionInfoList) {
                String number = info.getNumber();
                Logger2.info("subscription info getNumber: " + number
                        +  " countryIso: " + info.getCountryIso());
                String numberWithCountryCode = null;
                if (!TextUtils.isEmpty(number)) {
                    com.digits.sdk.android.models.PhoneNumber phoneNumberLocale = PhoneNumberHelper.parseNumber(number, info.getCountryIso());
                    // Country code and national number are joined after a plus sign. For example,
                    // 1 and 5551234567 give "+15551234567".
                    numberWithCountryCode = "+" +
                            phoneNumberLocale.getCountryCode() +
                            phoneNumberLocale.getPhoneNumber();
                    String userId = PhoneContactHelper.toUserId(numberWithCountryCode);
                    if (!TextUtils.isEmpty(userId) && UserUtils.getUserId().equals(userId)) {
                        Logger2.info("subscriptionId: " + info.getSubscriptionId()
                                +  " for number: " + info.getNumber());
                        myDualSimSubInfo = info;
                    }
                }
            }
        }

        if (myDualSimSubInfo != null) {
            return myDualSimSubInfo.getSubscriptionId();
        } else {
            Logger2.warn(new RuntimeException("Failed to find user in subscription info list"));
            return -1;
        }
    }

    /**
     * The conversation must be in ConversationCache. The receiver is the other participant of that
     * conversation.
     */
    public static InviteProperties createInviteFromMessage(SenderMessage message) {
        Conversation smsconv = ConversationCache.getInstance().getConversation(message.getConversationId());
        String receiverPhoneNumber = TalkUtils.getOtherParticipantId(smsconv);
        return createInviteProperties(message, receiverPhoneNumber);
    }

    /**
     * The receiver number is stored both raw and with a "+" prefix, the attempt number is always
     * 1, and the duration is parsed from the message's text form. The dual-SIM flag reflects the
     * device at the moment the properties are created.
     */
    public static InviteProperties createInviteProperties(SenderMessage message, String receiverPhoneNumber) {
        InviteProperties inviteProperties = new InviteProperties(
                message.getMessageId(),
                receiverPhoneNumber,
                UserUtils.getHashId(receiverPhoneNumber),
                UserUtils.getUniqueId(),
                TimeFormatter.parseMinuteSecondMillis(message.getDuration()),
                "+" + receiverPhoneNumber,
                message.getConversationId(),
                message.getMessageTime(), 1,
                message.getInviteType());

        inviteProperties.setDualSIM(isDualSimSupported());
        inviteProperties.setGroup(message.isGroup());
        inviteProperties.setSmsText(message.getRecipientKeyValue());
        inviteProperties.setUsedText(message.isFlagged());
        inviteProperties.setMessageType(message.getMessageType());
        inviteProperties.setHasAttachments(message.hasAttachments());
        inviteProperties.setTranscriptAttached(message.isTranscriptedMessage());

        inviteProperties.setAudioMessage(message.isAudioMessage());
        inviteProperties.setSenderMessage(message);
        inviteProperties.setParentMessageId(message.getParentMessageId());
        return inviteProperties;
    }


    /**
     * Used when there is no source message. The message id, conversation id, text and sender
     * message are null, the duration is 0 and the time is now. The message type is INVITE and the
     * attempt number comes from the caller.
     */
    public static InviteProperties createAutoInviteProperties(String receiverPhoneNumber, int attemptNumber, InviteType inviteType) {
        InviteProperties inviteProperties = new InviteProperties(
                null,
                receiverPhoneNumber,
                UserUtils.getHashId(receiverPhoneNumber),
                UserUtils.getUniqueId(),
                0L,
                "+" + receiverPhoneNumber,
                null,
                TimeFormatter.nowUtcTimestamp(),
                attemptNumber,
                inviteType);

        inviteProperties.setDualSIM(isDualSimSupported());
        inviteProperties.setGroup(false);
        inviteProperties.setSmsText(null);
        inviteProperties.setUsedText(false);
        inviteProperties.setMessageType(SenderMessageType.INVITE);
        inviteProperties.setHasAttachments(false);

        inviteProperties.setAudioMessage(false);
        inviteProperties.setSenderMessage(null);
        inviteProperties.setParentMessageId(null);
        return inviteProperties;
    }


    /**
     * Returns true only when receiverId has a stored mark whose year and day of year equal today's. An
     * unknown receiver gives false.
     */
    public static boolean isInvitedToday(String receiverId) {
        Map<String, Calendar> invitesStatus = AppContextHolder.get(PreferenceKeys.inviteOptionsDialogStatusData, new HashMap<String, Calendar>());
        boolean alreadyInvited = false;

        Calendar cal = Calendar.getInstance();
        if (invitesStatus.containsKey(receiverId)) {
            Calendar calendar = invitesStatus.get(receiverId);
            // Both year and day of year must match, so a mark from the same date last year does
            // not count. Calendar.getInstance uses the default time zone, so a mark at 23:59
            // checked at 00:01 gives false.
            if (calendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
                alreadyInvited = true;
        }

        return alreadyInvited;
    }


    /**
     * Reads the whole map, overwrites any earlier mark for this receiver with the current time,
     * and writes the map back. Marks for other receivers are kept.
     */
    public static void markInvitedToday(String receiverId) {
        Map<String, Calendar> invitesStatus = AppContextHolder.get(PreferenceKeys.inviteOptionsDialogStatusData, new HashMap<String, Calendar>());
        invitesStatus.put(receiverId, Calendar.getInstance());
        AppContextHolder.put(PreferenceKeys.inviteOptionsDialogStatusData, invitesStatus);
    }


    public enum InviteError {
        ShortUrlNotAvailable,
        InternationalNumber,
        GetShortURLFailed,
        GetSMSTemplateFailed,
        UserRegistrationCheckFailed,
        cantSendMMSVersionBelowLollipop,
        mmsSendingFailed,
        MissedCallInvite,
    }

}
