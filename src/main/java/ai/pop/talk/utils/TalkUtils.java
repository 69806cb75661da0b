/*
 * Gathers static helpers for the messaging layer. Conversation updates flow from the database,
 * ConversationCache and ConversationApi through updateLocalConversation, which merges new data
 * into the cached instance so anything holding that object sees the change. Heard-state changes go
 * through markMessageHeard, which updates the message, emits on conversationSubject and dispatches
 * a heard acknowledgement whose callback sends a refresh. Other helpers pick playable unheard
 * audio and start downloads, move old preferences into AppContextHolder, answer SIM, sensor and
 * SMS-app questions, read media metadata and keep a pending-ID list in preferences.
 */
package ai.pop.talk.utils;

import ai.pop.talk.model.Audio.AudioMode;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.statemachine.receiver.HeardMessageReceiver;
import ai.pop.talk.statemachine.receiver.ReceiverEventDispatcher;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessage;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationApi;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.telephony.DeviceIdentity;
import ai.pop.talk.telephony.PhoneInfo;
import ai.pop.talk.telephony.PhoneNumberHelper;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.amazonaws.services.s3.util.Mimetypes;
import com.amazonaws.util.Md5Utils;
import com.appscope.prefs.AppContextHolder;
import com.appscope.prefs.PrefKey;
import com.appscope.prefs.PrefStore;
import com.appscope.prefs.sync.AmplitudeStore;
import com.digits.sdk.android.models.PhoneNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TalkUtils {

    /**
     * Plain refresh with no extras; listeners on the same action also get the message-carrying
     * form from broadcastRefresh.
     */
    public static void sendRefreshBroadcast() {
        final Intent vRefresh = new Intent("refresh");
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(vRefresh);
    }

    public static void sendStatusBroadcast(final SenderMessage senderMessage) {
        final Intent vRefresh = new Intent("status_message");
        vRefresh.putExtra("message", senderMessage);
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(vRefresh);
    }

    /**
     * Posted to the main thread before broadcasting, unlike sendRefreshBroadcast, which sends from
     * the caller's thread.
     */
    public static void notifyRefreshAll(final ReceiverMessage receiverMessage) {
        TaskRunner.runOnMainThread("refreshAll", () -> broadcastRefresh(receiverMessage));
    }

    private static void broadcastRefresh(ReceiverMessage receiverMessage) {
        final Intent vRefresh = new Intent("refresh");
        vRefresh.putExtra("message", receiverMessage);
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(vRefresh);
    }

    public static void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) AppContextHolder.getContext().getSystemService(Context.POWER_SERVICE);
        // Does nothing while the screen is on. Otherwise a bright lock with ACQUIRE_CAUSES_WAKEUP
        // turns the screen on and a partial lock keeps the CPU running. Both are acquired with a
        // 5000 ms timeout, so they release themselves and no release call is needed.
        if (!UiUtils.isScreenOn()) {
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(5000);
            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(5000);

        }
    }

    /**
     * With dual-SIM support, either slot being ready counts. Otherwise any SIM state except ABSENT
     * counts, so a locked SIM or one in an unknown state also returns true.
     */
    public static boolean hasSim(final Context pContext) {
        if (DeviceIdentity.isDualSimReady()) {
            DeviceIdentity instance = DeviceIdentity.getInstance();
            return instance.isSimReady() || instance.isSecondSimReady();
        }
        return ((TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    public static PhoneNumber getCurrentPhoneNumber(Context mAppContext){
        PhoneNumber phoneNumberE164 = PhoneNumberHelper.parse("", PhoneInfo.create(mAppContext));
        timber.log.Timber.v("#### check phone number %s", phoneNumberE164.getPhoneNumber());
        return phoneNumberE164;
    }

    public static List<PhoneNumber> getSubscriptionNumbers(Context mAppContext){
        // SubscriptionManager needs API 22, so older devices get null; newer ones get a list,
        // which is empty when no subscription is active.
        if (Build.VERSION.SDK_INT >= 22) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(mAppContext);
            List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            List<PhoneNumber> subscriptionNumbers = new ArrayList<>();
            timber.log.Timber.d("#### dual sim subscription list %s", activeSubscriptionInfoList);
            if (activeSubscriptionInfoList != null && !activeSubscriptionInfoList.isEmpty()) {
                for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                    String phoneNumber = subscriptionInfo.getNumber();
                    subscriptionInfo.getCountryIso();
                    // Subscriptions that report no number are skipped. A parsed number is kept
                    // only if it maps to a non-empty user id built from "+", the country code and
                    // the national number.
                    if(!TextUtils.isEmpty(phoneNumber)){
                        PhoneNumber phoneNumberE164 = PhoneNumberHelper.parse(phoneNumber, subscriptionInfo.getCountryIso());
                        String userId = PhoneContactHelper.toUserId("+"+phoneNumberE164.getCountryCode() + phoneNumberE164.getPhoneNumber());
                        if(!TextUtils.isEmpty(userId)){
                            subscriptionNumbers.add(phoneNumberE164);
                        }
                    }else{
                        timber.log.Timber.d("#### phone number not available %s", phoneNumber);
                    }
                    timber.log.Timber.d("#### phone number to add %s", phoneNumber);
                }
            }
            return subscriptionNumbers;
        }
        return null;
    }


    /**
     * Null gives an empty string. The result is "+", the country code, a space and the national
     * number. On API 21 and above that number goes through PhoneNumberUtils.formatNumber with the
     * upper-cased country ISO; below that it is used unformatted.
     */
    public static String formatPhoneNumber(PhoneNumber mPhoneNumberE164) {
        if(mPhoneNumberE164 == null){
            return "";
        }
        return "+" + mPhoneNumberE164.getCountryCode() + " "+ (Build.VERSION.SDK_INT >= 21 ? PhoneNumberUtils.formatNumber(mPhoneNumberE164.getPhoneNumber(), mPhoneNumberE164.getCountryIso().toUpperCase()) : mPhoneNumberE164.getPhoneNumber());

    }

    /**
     * Merges into the cached object when one exists and returns it, so anything holding that
     * instance sees the update. Message time, image, name and participants are copied only when
     * non-null, but state, unread count, latest message and received id always overwrite, nulls
     * included. An unknown conversation is added to the cache as given. Both paths mark the
     * conversation recent.
     */
    public static Conversation updateLocalConversation(final Conversation pConversationNew) {
        timber.log.Timber.d("updateLocalConversation: %s", JsonUtils.getGson().toJson(pConversationNew));
        final Conversation vConversationOld = ConversationCache.getInstance().getConversation(pConversationNew.getConversationId());
        if (vConversationOld != null) {
            timber.log.Timber.v("#### updating conversation %s",vConversationOld.getConversationState());
            vConversationOld.setConversationState(pConversationNew.getConversationState());
            vConversationOld.setRecentConversation(true);
            if (pConversationNew.getMessageTime() != null) {
                vConversationOld.setMessageTime(pConversationNew.getMessageTime());
            }

            if (pConversationNew.getImageUrl() != null) {
                vConversationOld.setImageUrl(pConversationNew.getImageUrl());
            }
            if (pConversationNew.getName() != null) {
                vConversationOld.setName(pConversationNew.getName());
            }
            if (pConversationNew.getParticipants() != null) {
                vConversationOld.setParticipants(pConversationNew.getParticipants());
            }

            vConversationOld.setUnreadPopCount(pConversationNew.getUnreadMessagesCount());
            vConversationOld.setLatestMessage(pConversationNew.getLatestMessage());
            vConversationOld.setReceivedId(pConversationNew.getReceivedId());

            return vConversationOld;
        } else {
            pConversationNew.setRecentConversation(true);
            ConversationCache.getInstance().updateCaches(pConversationNew);
            return pConversationNew;
        }
    }

    private static boolean isMediaDownloaded(Message message) {
        File audioDir = MediaStorage.getAudioDir();
        // The local file name is the last path segment of the media URL, placed in the audio
        // folder, which getAudioDir creates if it is absent.
        File savedFile = new File(audioDir, org.apache.commons.io.FilenameUtils.getName(message.getMediaUrl()));
        return savedFile.exists();
    }

    /**
     * The value from MediaUrls.audioUrl is returned only once the file exists locally; otherwise
     * null.
     */
    public static String getMessageFilePath(Message message) {
        if (TalkUtils.isMediaDownloaded(message)) {
            return MediaUrls.audioUrl(message);
        }
        return null;
    }

    // UUID derived from the MD5 hash of the file's content
    static String computeFileUuid(final File pFile) throws IOException {
        // Files with identical bytes always give the same name-based UUID.
        final FileInputStream vFileInputStream = new FileInputStream(pFile);
        return UUID.nameUUIDFromBytes(Md5Utils.computeMD5Hash(vFileInputStream)).toString();
    }

    /**
     * Brings a message's conversation up to date in the database and the cache. The lookup tries
     * the database first, then the cache, and a cache hit is saved to the database. A message with
     * null type only moves the timestamp; any other type refetches the conversation from
     * ConversationApi and rewrites its details. A conversation found nowhere is fetched, named
     * after the other participant's contact if it is one-to-one, merged and saved. Fetch failures
     * are logged and rethrown.
     */
    public static void updateConversationForMessage(PopDatabaseHelper mPopDatabaseHelper, Message message) throws Exception {
        Conversation conversation = mPopDatabaseHelper.getConversationById(message.getConversationId());
        if (conversation == null) {
            conversation = ConversationCache.getInstance().getConversation(message.getConversationId());
            if(conversation != null) {
                mPopDatabaseHelper.saveConversation(conversation);
            }
        }

        if (conversation != null) {
            if (message.getType() == null) {
                mPopDatabaseHelper.updateConversationTimestamp(message.getConversationId(), message.getMessageTime());
                // Prefers the cached instance, so the new time lands on the object the cache
                // holds; updateLocalConversation then merges that object into itself.
                final Conversation cachedConversation = ConversationCache.getInstance().getConversation(message.getConversationId());
                (cachedConversation == null ? conversation : cachedConversation).setMessageTime(message.getMessageTime());
                updateLocalConversation(cachedConversation == null ? conversation : cachedConversation);
            } else {
                try {
                    conversation = ConversationApi.getConversationFromId(message.getConversationId());
                    conversation.setMessageTime(message.getMessageTime());
                    mPopDatabaseHelper.updateConversationDetails(conversation);
                    updateLocalConversation(conversation);
                } catch (Exception e) {
                    timber.log.Timber.w(new RuntimeException("error in getting conversation for message while updating conversation with all args"));
                    throw e;
                }

            }
        } else {
            try {
                conversation = ConversationApi.getConversationFromId(message.getConversationId());
                conversation.setMessageTime(message.getMessageTime());
                if (!conversation.isGroup()) {
                    String otherParticipantId = TalkUtils.getOtherParticipantId(conversation);
                    String displayName = PhoneContactHelper.getDisplayName(otherParticipantId);
                    conversation.setName(displayName);
                }
                // Saves whatever updateLocalConversation returns: the cached instance if the cache
                // already had this id, otherwise the fetched conversation.
                mPopDatabaseHelper.saveConversation(updateLocalConversation(conversation));
            } catch (Exception e) {
                timber.log.Timber.i(e, "error in getting conversation for message");
                throw e;
            }
        }
    }

    /**
     * Assumes two participants: if the first is the current user the second is taken, else the
     * first. [me, bob] and [bob, me] both give bob. A list whose first entry is the current user
     * needs a second entry, or get(1) throws IndexOutOfBoundsException.
     */
    public static String getOtherParticipantId(Conversation vConversation) {
        final List<Participant> vParticipants = vConversation.getParticipants();
        String otherParticipant = vParticipants.get(vParticipants.get(0).getUserId().equals(UserUtils.getUserId()) ? 1 : 0).getUserId();
        return otherParticipant;
    }

    /**
     * Returns a fixed-size list from Arrays.asList: the current user first, then the given user.
     * Both get the flag 'o' and the current user as the third argument.
     */
    public static List<Participant> createParticipants(final String pUserId) {
        final String vSenderId = UserUtils.getUserId();
        return Arrays.asList(new Participant(vSenderId, 'o', vSenderId),
                new Participant(pUserId, 'o', vSenderId));
    }

    public static void markMessageHeard(final Message pMessage, Conversation conversation) {
        timber.log.Timber.i(" #### message status "+pMessage.hashCode()+"     status "+ pMessage.getStatus());
        // Messages already heard or deleted are skipped, so no second acknowledgement goes out.
        // The status changes locally and the conversation is emitted before the dispatch; the
        // refresh broadcast waits for the handler's callback.
        if (!pMessage.isHeard() && !pMessage.isDeletedMessage()) {
            timber.log.Timber.v("#### message status "+pMessage.getMessageId());
            pMessage.setStatus(ReceiverMessageState.HEARD.getValue());
            TalkUtils.conversationSubject.onNext(conversation);
            final ReceiverMessageHandler vRunnableHandler = new ReceiverMessageHandler() {
                @Override
                public void onReceiverMessage(ReceiverMessage receiverMessage) {
                    ConversationBroadcaster.sendConversationRefresh(conversation, pMessage);
                }
            };
            // Send a heard message indicator.
            ReceiverEventDispatcher.dispatch(new HeardMessageReceiver(vRunnableHandler), new ReceiverMessage(pMessage));
        }
    }

    public static boolean hasGyroscope() {
        return AppContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }
    public static boolean gyroscopeAvailable() {
        return  hasGyroscope();
    }

    public static boolean hasAccelerometer() {
        return AppContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    public static boolean hasProximitySensor() {
        return AppContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
    }

    public static boolean isHandsetAudioMode(){
        // Reads the stored audio profile from preferences on each call.
        return AppContextHolder.get(PreferenceKeys.audioProfile).getAudioMode() == AudioMode.HANDSET;
    }

    /**
     * A PublishSubject hands subscribers only the conversations emitted after they subscribe;
     * markMessageHeard emits here.
     */
    public static final io.reactivex.subjects.PublishSubject<Conversation> conversationSubject = io.reactivex.subjects.PublishSubject.create();


    /**
     * Compares user ids with UserUtils.getUserId() and returns null when the current user is not
     * in the list.
     */
    public static Participant findSelfParticipant(final List<Participant> pParticipants) {
        for (final Participant vParticipant : pParticipants) {
            if (vParticipant.getUserId().equals(UserUtils.getUserId())) {
                return vParticipant;
            }
        }
        return null;
    }

    /**
     * Audio messages upload their audio file. Other messages are sent only when they have
     * attachments, so a plain text message does nothing here.
     */
    public static void syncSenderMessage(SenderMessage senderMessage) {
        if(senderMessage.isAudioMessage()){
            MessageWorkflow.uploadAudioFile(senderMessage);
        }else if(senderMessage.hasAttachments()){
            MessageWorkflow.sendMessageToCloud(senderMessage);
        }
    }

    /**
     * Swaps underscores for hyphens, so en_US becomes en-US.
     */
    public static String getLocaleTag() {
        return Locale.getDefault().toString().replace("_", "-");
    }

    public static Map<String, String> buildJsonHeaders(String jsonStr) {
        Map<String, String> headerItems = new HashMap<>();
        // Content-Length counts bytes in the default charset, not characters: "é" is one character
        // but two UTF-8 bytes.
        headerItems.put("Content-Length", String.valueOf(jsonStr.getBytes().length));
        headerItems.put("Content-Type", "application/json");
        return headerItems;
    }

    // Collects locally available unheard audio messages up to the first missing file,
    // and starts downloads for messages whose files are missing
    public static List<Message> collectAvailableAudio(List<Message> messages, String calledBy, boolean reverseList) {
        final List<Message> playableMessages = new ArrayList<Message>();
        // Walks the messages in order and ignores those that needsDownload rejects. Before the
        // first missing file, available messages are collected. From that gap on, available ones
        // are dropped and missing ones are only queued for download, so playback stops at the gap.
        // For [A present, B missing, C present, D missing] it returns [A] and downloads B and D.
        // reverseList reverses only the returned list.
        boolean reachedMissingFile = false;
        for (Message message : messages) {
            if (needsDownload(message)) {
                if (reachedMissingFile) {
                    if (!message.isLocalFileAvailable()) {
                        downloadInBackground(message, calledBy);
                    }
                } else {
                    if (message.isLocalFileAvailable()) {
                        playableMessages.add(message);
                    } else {
                        reachedMissingFile = true;
                        downloadInBackground(message, calledBy);
                    }
                }
            }
        }
        if (reverseList) {
            Collections.reverse(playableMessages);
        }
        return playableMessages;
    }

    /**
     * Accepts only received voice messages with null type that are under a week old, not heard and
     * not deleted.
     */
    private static boolean needsDownload(Message msg) {
        return !TimeFormatter.isOlderThanWeek(msg.getMessageTime())
                && msg.isAudioMessage()
                && msg.isReceived()
                && !msg.isHeard()
                && msg.getType() == null
                && !msg.isDeletedMessage();
    }

    private static void downloadInBackground(final Message msg, String calledBy) {
        // Runs as a background task, so collectAvailableAudio returns without waiting for the
        // download.
        TaskRunner.runInBackground("handleNotAvailableMessage", () -> downloadMessage(msg));
    }

    private static void downloadMessage(final Message msg) {
        // Failures are logged and swallowed, so one failed retry does not affect the others.
        try {
            ReceiverMessage receiverMessage = new ReceiverMessage(msg);
            MessageWorkflow.retryAudioDownload(receiverMessage);
        } catch (Exception e) {
            timber.log.Timber.i(e,"handleNotAvailableMessage");
        }

    }

    /**
     * The holder is initialised first because migratePreferences reads and writes it; the
     * analytics store is registered last, after migration.
     */
    public static void initAnalytics(Context applicationContext){
        AppContextHolder.init(applicationContext.getApplicationContext(), JsonUtils.getGson(), "appscope_persist_props", 20);
        migratePreferences(applicationContext);
        AppContextHolder.register(new AmplitudeStore(com.amplitude.api.Amplitude.getInstance(), "amplitudeSynced"));
    }

    /**
     * Runs once: the flag is written only after every listed key is copied, so an interrupted run
     * repeats next time, and synchronized keeps two callers from migrating at the same time. Only
     * the keys listed here are moved.
     */
    public synchronized static void migratePreferences(Context context){
        final Boolean alreadyMigrated = AppContextHolder.get("appscope_migrated", boolean.class);
        if(!alreadyMigrated) {
            PrefStore store = new PrefStore(context, JsonUtils.getGson(), "peel_config", 20);
            migrateSetting(store, PreferenceKeys.countryCode);
            migrateSetting(store, PreferenceKeys.appVersionCodeLastValue);
            migrateSetting(store, PreferenceKeys.userId);
            migrateSetting(store, PreferenceKeys.uniqueId);
            migrateSetting(store, PreferenceKeys.lastStatusHistoryApiCallTimestamp);
            migrateSetting(store, PreferenceKeys.uniqueInvitees);
            migrateSetting(store, PreferenceKeys.audioProfile);
            migrateSetting(store, PreferenceKeys.gestureDetectionAlgorithm);
            migrateSetting(store, PreferenceKeys.smartResponse);
            migrateSetting(store, PreferenceKeys.widgetVoiceMessages);
            migrateSetting(store, PreferenceKeys.inviteesToRetry);
            migrateSetting(store, PreferenceKeys.missedCallInviteesData);
            AppContextHolder.put("appscope_migrated", boolean.class, true);
        }
    }

    private static<T> void migrateSetting(PrefStore store, PrefKey<T> key){
        // A key already present in the new store keeps its value. An old value is copied over and
        // then removed from the old store, so a rerun cannot overwrite newer data.
        final boolean alreadyExists = AppContextHolder.contains(key);
        if(!alreadyExists) {
            final boolean hasOldData = store.contains(key);
            if (hasOldData) {
                AppContextHolder.put(key, store.get(key));
                store.remove(key);
            }
        }
    }

    public static void showHomeScreenWidget(){
        timber.log.Timber.i("launchHomeScreenWidget");
        // LocalBroadcastManager delivers only to receivers registered inside this process.
        final Intent vRefresh = new Intent("ai.pop.talk.SHOW_HOME_SCREEN_WIDGET");
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(vRefresh);
    }

    public static String getMimeType(File file) {
        String type = null;
        Uri uri = Uri.fromFile(file);
        // Tries the content resolver or the extension table first, then falls back to Mimetypes by
        // file name.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = AppContextHolder.getContext().getContentResolver();
            type = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        if(type == null){
            type = Mimetypes.getInstance().getMimetype(file.getName());
        }
        return type;
    }

    public static long getVideoDuration(File file) {
        // Returns the duration in milliseconds as the metadata reports it, or -1 for a null or
        // missing file or a missing duration. The retriever is released in every case.
        if(file != null && file.exists()){
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String duration =  retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return duration == null ? -1 : Long.parseLong(duration);
            } finally {
                releaseRetriever(retriever);
            }
        }
        return -1;
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        // Release errors are only logged, so cleanup in a finally block cannot replace the value
        // being returned.
        try {
            retriever.release();
        } catch (Exception e) {
            timber.log.Timber.d(e);
        }
    }

   public static String getFileExtension(String fileType, String extension){
        // Images always map to jpg and videos to the given extension. Anything else, including a
        // null or empty type, falls back to jpg.
        String ext = "jpg";
        if(!TextUtils.isEmpty(fileType)){
            if(fileType.startsWith("image")){
                ext = "jpg";
            }else if(fileType.startsWith("video")){
                ext = extension;
            }
        }
        return ext;
    }

    private static String getDeviceLocale() {
        Locale sysLocale = Locale.getDefault();
        // Gives the language, plus a hyphen and the country when there is one: French in Canada
        // gives fr-CA, French with no country gives fr.
        StringBuilder deviceLocale = new StringBuilder(sysLocale.getLanguage());
        String country = sysLocale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            deviceLocale.append("-");
            deviceLocale.append(country);
        }
        return deviceLocale.toString();
    }

    public static String getLocaleForKey(String messageId) {
        String languageCode = null;
        // A language stored in preferences under this message id wins; otherwise the device locale
        // is used.
        Map<String,String> mapOfTranscriptionLanguage =  AppContextHolder.get(PreferenceKeys.transcriptLanguageCode);
        if(mapOfTranscriptionLanguage != null) {
            languageCode = mapOfTranscriptionLanguage.get(messageId);
        }
        return (languageCode != null) ? languageCode : getDeviceLocale();
    }

    /**
     * Returns {width, height}. Missing EXIF tags give -1. On an IOException, or video metadata
     * that is missing or unreadable, both stay 0.
     */
    public static int[] getImageOrVideoSize(String path, boolean isVideo) {
        int[] size = new int[2];
        int orientationAngle;
        int width = -1;
        int height = -1;
        try {
            if (isVideo) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    orientationAngle = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    // A rotation of 90 or 270 degrees swaps width and height without a temporary
                    // variable: 1920x1080 gives temp 3000, width 3000-1920 = 1080, height
                    // 3000-1080 = 1920.
                    if (orientationAngle == 90 || orientationAngle == 270) {
                        int temp = width + height;
                        width = temp - width;
                        height = temp - width;
                    }
                } finally {
                    releaseRetriever(retriever);
                }
            } else {
                final File srcFile = new File(path);
                ExifInterface exif = new ExifInterface(srcFile.getAbsolutePath());
                width = exif.getAttributeInt("ImageWidth", -1);
                height = exif.getAttributeInt("ImageLength", -1);
            }
            size[0] = width;
            size[1] = height;

        } catch (IOException | RuntimeException e) {
            timber.log.Timber.d(e);
        }
        return size;
    }

    public static boolean canSendToConversation(Conversation conversation){
        // Groups can always be sent to; a one-to-one conversation needs a server id and must not
        // be local-only.
        if(conversation.isGroup()){
            return true;
        }else{
            if(conversation.getConversationId() == null){
                return false;
            }
            return isNotLocalOnly(conversation);
        }
    }

    private static boolean isNotLocalOnly(Conversation conversation) {
        return !conversation.isLocalOnly();
    }

    public static boolean isConversationReachable(Conversation conversation){
        // When this app is not the default SMS app, every conversation counts as reachable. When
        // it is the default, local-only conversations never are and groups always are. A
        // one-to-one conversation is reachable only if UserUtils.hasLocalUser accepts its received
        // id.
        if(!isDefaultSmsApp()){
            return true;
        }else{
            if(conversation.isLocalOnly()){
                return false;
            }else if(conversation.isGroup()){
                return true;
            } else if(UserUtils.hasLocalUser(conversation.getReceivedId())) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean isDefaultSmsApp(){
        // Compares this package with the system's default SMS package; when no default is set the
        // comparison gives false.
        final String packageName = AppGlobals.application.getPackageName();
        final String myPackage = Telephony.Sms.getDefaultSmsPackage(AppGlobals.application);
        return packageName.equals(myPackage);
    }

    public static void addPendingId(String id){
        // Does a read-modify-write of the archivedIds preference. Adding does not check for
        // duplicates, and removePendingId removes only the first matching entry.
        ArrayList<String> savedIds =  AppContextHolder.get(PreferenceKeys.archivedIds, new ArrayList());
        savedIds.add(id);
        AppContextHolder.put(PreferenceKeys.archivedIds, savedIds);
    }

    public static void removePendingId(String id){
        ArrayList<String> savedIds =  AppContextHolder.get(PreferenceKeys.archivedIds, new ArrayList());
        if(savedIds.contains(id)){
            savedIds.remove(id);
            AppContextHolder.put(PreferenceKeys.archivedIds, savedIds);
        }
    }

    public static ArrayList<String> getPendingIds(){
        // Writing the list back stores the empty default when nothing was saved yet.
        ArrayList<String> savedIds =  AppContextHolder.get(PreferenceKeys.archivedIds, new ArrayList());
        AppContextHolder.put(PreferenceKeys.archivedIds, savedIds);
        return savedIds;
    }

    /**
     * The received voice messages of messages that are not heard yet, in the given order. With
     * onlyDownloaded, messages whose audio file is not on the device yet are left out. context
     * only names the caller in the log.
     */
    public static List<Message> getUnheardAudioMessages(List<Message> messages, String context, boolean onlyDownloaded) {
        List<Message> unheard = new ArrayList<>();
        // Null input gives an empty list and null entries are skipped. Unlike
        // collectAvailableAudio, there is no age or type check and nothing is downloaded.
        if (messages == null) {
            return unheard;
        }
        for (Message message : messages) {
            if (message != null && message.isReceived() && message.isAudioMessage() && !message.isHeard()
                    && !message.isDeletedMessage() && (!onlyDownloaded || message.isLocalFileAvailable())) {
                unheard.add(message);
            }
        }
        timber.log.Timber.d("# getUnheardAudioMessages for %s: %s of %s", context, unheard.size(), messages.size());
        return unheard;
    }

    /**
     * Opening a received message's attachments counts as hearing it: it is marked heard (and the
     * heard acknowledgement sent) like a played voice message. Own messages are left as they are.
     */
    public static void markAttachmentOpened(Message message, Conversation conversation) {
        // A null message is ignored; markMessageHeard then also skips messages already heard or
        // deleted.
        if (message != null && message.isReceived()) {
            markMessageHeard(message, conversation);
        }
    }
}
