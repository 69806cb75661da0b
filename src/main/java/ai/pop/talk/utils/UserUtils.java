/*
 * Static helpers around the signed-in user. They cover identity values kept in AppContextHolder
 * preferences, the user_prefs SharedPreferences file, user records in the local database with a
 * cloud fallback, install-referrer and acquisition data, invite counters, and several HTTP calls.
 * The acquirer info stored under PreferenceKeys.acquirerInfo links much of the code: referrer
 * handling writes it, buildUser, getNextGeneration and the timeline event read it, and
 * updateAcquirerInfo reconciles it with the server's user record. fetchUserFromCloud,
 * updateUserDetails, notifySenders and sendAmplitudeEvent block on the network in the calling
 * thread. logEventOnSenderTimeline is the one method here that posts its own background task.
 */
package ai.pop.talk.utils;

import ai.pop.talk.amplitude.AmplitudeEvent;
import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.amplitude.Insights;
import ai.pop.talk.apiclient.ApiInterface;
import ai.pop.talk.apiclient.PopApiRequest;
import ai.pop.talk.apiclient.PopChatApiClient;
import ai.pop.talk.apiclient.RetrofitFactory;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.auth.ApiFactory;
import ai.pop.talk.conversation2.HistorySync;
import ai.pop.talk.conversation2.ReferrerParser;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.DeviceType;
import ai.pop.talk.model.InviteesInfo;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.User;
import ai.pop.talk.statemachine.receiver.HistoryMessageProcessor;
import ai.pop.talk.telephony.PhoneNumberHelper;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.appscope.prefs.AppContextHolder;

import logging.core.Logger2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserUtils {

  /**
   * Obtained once when the class loads; every local user lookup and save in this class goes
   * through this helper.
   */
  private static final PopDatabaseHelper userDatabase = PopDatabaseHelper.getInstance();

  public static String getUserId() {
    return AppContextHolder.get(PreferenceKeys.userId);
  }

  /**
   * Derived lazily. With no user id it returns null; otherwise it returns the cached value, or
   * computes the SHA-256 hex of the user id and caches it when non-empty. Once cached, the value
   * is returned as is on later calls.
   */
  public static String getUniqueId() {
    if (TextUtils.isEmpty(getUserId())) {
      return null;
    }
    if (!TextUtils.isEmpty(AppContextHolder.get(PreferenceKeys.uniqueId))) {
      return AppContextHolder.get(PreferenceKeys.uniqueId);
    }
    String uniqueId = getHashId(getUserId());
    Logger2.debug("# UserId: %s and UniqueId %s ", getUserId(), uniqueId);
    if (!TextUtils.isEmpty(uniqueId)) {
      AppContextHolder.put(PreferenceKeys.uniqueId, uniqueId);
    }
    return uniqueId;
  }

  /**
   * For any non-empty id the result has 64 hex characters, since SHA-256 gives 32 bytes at two hex
   * digits each. Empty or null input and any exception give null.
   */
  public static String getHashId(String id) {
    if (TextUtils.isEmpty(id)) {
      return null;
    }
    try {
      return org.apache.commons.codec.binary.Hex.encodeHexString(org.apache.commons.codec.digest.DigestUtils.sha256(id));
    } catch (Exception ex) {
      Logger2.info(ex, "# getHashId ");
    }
    return null;
  }

  /**
   * Checks only that a value is present, so an empty string stored under the key still counts as
   * saved.
   */
  public static boolean isUserIdSaved() {
    boolean savedUserId = AppContextHolder.get(PreferenceKeys.userId) != null;
    return savedUserId;
  }

  /**
   * Name, phone number and udid must all be non-empty; updateUserDetails turns a false result into
   * a RuntimeException.
   */
  static boolean isValidUser(User user) {
    if (TextUtils.isEmpty(user.getName()) || TextUtils.isEmpty(user.getPhoneNumber()) || TextUtils.isEmpty(user.getUdid())) {
      Logger2.error("# updateUserDetails, invalid user data");
      return false;
    }
    return true;
  }

  /**
   * Resolution order is the cached preference, the SIM country, the network country, a hidden
   * system property read by reflection, and then the device locale's country. Reflection failures
   * are swallowed so the locale step still runs. The result is stored even when empty, but an
   * empty cached value fails the check above, so the next call resolves it again.
   */
  public static String getCountryCode() {
    String countryCode = AppContextHolder.get(PreferenceKeys.countryCode);
    if (!TextUtils.isEmpty(countryCode)) {
      return countryCode;
    }
    Context context = AppContextHolder.getContext();
    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      countryCode = tm.getSimCountryIso();
      if (TextUtils.isEmpty(countryCode)) {
        countryCode = tm.getNetworkCountryIso();
        Logger2.debug("### country code from telephony: %s", countryCode);
      }
    }
    if (TextUtils.isEmpty(countryCode)) {
      try {
        // Read the country from a hidden system property
        Class<?> systemPropertiesClass = context.getClassLoader().loadClass("android.os.SystemProperties");
        // SystemProperties.get is static, so the receiver argument passed to invoke is ignored.
        countryCode = (String) systemPropertiesClass.getMethod("get", String.class).invoke(systemPropertiesClass, "ro.csc.countryiso_code");
        Logger2.debug("### country code from ro.csc.countryiso_code: %s", countryCode);
      } catch (Exception suppressed) {
      }
    }
    if (TextUtils.isEmpty(countryCode)) {
      countryCode = context.getResources().getConfiguration().locale.getCountry();
      Logger2.debug("### country code from locale: %s", countryCode);
    }
    AppContextHolder.put(PreferenceKeys.countryCode, countryCode);
    return countryCode;

  }


  /**
   * Private-mode preference file for the registration flag, the user name and the saved push id,
   * kept apart from the AppContextHolder keys.
   */
  public static SharedPreferences getUserPrefs(Context context) {
    return context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
  }

  /**
   * Returns null until saveRegisteredUser or updateUserDetails writes a name.
   */
  public static String getUserName() {
    SharedPreferences mPrefs = getUserPrefs(AppContextHolder.getContext());
    String name = mPrefs.getString("user_name", null);
    return name;
  }

  public static boolean isUserRegistered() {
    SharedPreferences mPrefs = getUserPrefs(AppContextHolder.getContext());
    boolean isUserRegistered = mPrefs.getBoolean("isUserRegistered", false);
    return isUserRegistered;
  }

  public static boolean isFeatureEnabled() {
    return AppContextHolder.get(PreferenceKeys.acceptedTermsOfService);
  }


  /**
   * Blocking GET of /user/{id}. It returns the parsed user on 200, and null on 404, on any other
   * status, or on an I/O or client error, which are only logged. The response stream is closed by
   * try-with-resources after Gson reads it.
   */
  public static User fetchUserFromCloud(String requestUserId) {
    User user = null;
    try {
      PopChatApiClient apiClient = new ApiFactory().build(PopChatApiClient.class);
      ApiRequest getUserDetailsRequest = new PopApiRequest()
          .withHttpMethod(HttpMethodName.GET)
          .withPath("/user/" + requestUserId);
      Logger2.info("getUserDetailsFromCloud: %s", getUserDetailsRequest.getPath());
      ApiResponse userByIdResponse = apiClient.execute(getUserDetailsRequest);
      if (userByIdResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
        try (InputStreamReader reader = new InputStreamReader(userByIdResponse.getRawContent())) {
          user = JsonUtils.getGson().fromJson(reader, User.class);
        }
        return user;
      } else if (userByIdResponse.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        Logger2.verbose("### user is not registered in cloud");
      }
    } catch (IOException | ApiClientException e) {
      Logger2.info(e);
    }
    return user;
  }

  /**
   * A locally stored record also counts, so the name aside, this is true for any user known either
   * locally or in the cloud; a local miss triggers a network fetch.
   */
  public static boolean isUserInCloud(String requestUserId) {
    return getOrFetchUser(requestUserId) != null;
  }

  /**
   * Checks the local database first; on a miss it fetches from the cloud and saves a non-null
   * result so the next lookup stays local. Misses are not remembered, so an unknown id causes a
   * network call every time.
   */
  public static User getOrFetchUser(String requestUserId) {
    User user = userDatabase.getUser(requestUserId);
    if (user == null) {
      User cloudUser = fetchUserFromCloud(requestUserId);
      if (cloudUser != null) {
        userDatabase.saveUser(cloudUser);
      }
      return cloudUser;
    }
    return user;
  }

  /**
   * Local-only check that never touches the network, unlike hasUser.
   */
  public static boolean hasLocalUser(String requestUserId) {
    return userDatabase.getUser(requestUserId) != null;
  }


  /**
   * Defaults to true, so a missing flag means the first history fetch is still pending;
   * fetchFirstTimeHistory clears it.
   */
  public static boolean isFirstTimeHistoryPending() {
    return AppContextHolder.get(PreferenceKeys.isFreshInstall, true);
  }

  /**
   * Reads, changes and writes back the stored set; adding a value already present leaves the set
   * unchanged.
   */
  public static void addRegisteredUser(String user) {
    Set<String> existingUsers = AppContextHolder.get(PreferenceKeys.existingSmsRecipients, new HashSet<>());
    Logger2.verbose("### registered users in add %s", existingUsers);
    existingUsers.add(user);
    AppContextHolder.put(PreferenceKeys.existingSmsRecipients, existingUsers);
  }

  /**
   * Starts from 0 when unset, so the first call stores 1.
   */
  public static void incrementInviteIndex() {
    Integer inviteIndex = AppContextHolder.get(PreferenceKeys.inviteIndex, 0);
    inviteIndex++;
    AppContextHolder.put(PreferenceKeys.inviteIndex, inviteIndex);
    Logger2.debug("incrementInviteIndex current value is: %s", AppContextHolder.get(PreferenceKeys.inviteIndex));
  }


  /**
   * When the parser yields no acquirer info, the referrer is logged with its parsed source and
   * content and nothing is stored. Otherwise the info is saved and analytics user properties are
   * refreshed so they pick it up.
   */
  static void trackInstallReferrer(String referrer) {
    Logger2.debug("installReferrer: %s", referrer);
    ReferrerParser referrerParser = new ReferrerParser(referrer);
    AcquirerInfo acquirerInfo = referrerParser.buildAcquirerInfo();
    if (acquirerInfo == null) {
      String source = referrerParser.getInviteType();
      String content = referrerParser.getNormalizedContent();
      Logger2.debug(new RuntimeException("#### referrer information not available source " + source + " and content " + content + " decodeReferrer: " + referrer));
      return;
    }
    Logger2.debug("acquirerInfo is: %s", JsonUtils.getGson().toJson(acquirerInfo));
    AppContextHolder.put(PreferenceKeys.acquirerInfo, acquirerInfo);
    Insights.getInstance().updateUserProperties();
  }

  /**
   * Requires MediaUrls.getInviteEndpoint to return a valid http or https URL, because
   * HttpUrl.parse returns null otherwise. The invitee number is passed through getHashId and
   * userId is the hashed unique id. OkHttp encodes every query value.
   */
  public static okhttp3.HttpUrl buildMessageEventRequest(String eventName, String inviteOrigin, String hashId, String numberToInvite, String messageText, int nextGeneration) {
    return okhttp3.HttpUrl.parse(MediaUrls.getInviteEndpoint()).newBuilder()
        .addQueryParameter("userId", UserUtils.getUniqueId())
        .addQueryParameter("inviteeId", UserUtils.getHashId(numberToInvite))
        .addQueryParameter("timestamp", eventName)
        .addQueryParameter("type", inviteOrigin)
        .addQueryParameter("messageId", hashId)
        .addQueryParameter("conversationId", messageText)
        .addQueryParameter("generation", String.valueOf(nextGeneration))
        .build();
  }

  /**
   * The referrer arrives URL-encoded and is decoded once. It is then saved as acquirer info, added
   * to the install event with the current UTC timestamp, and reported on the sender's timeline.
   * The timeline step reads the acquirer info just saved, so trackInstallReferrer must run first.
   * A malformed escape such as a lone % throws IllegalArgumentException, which is logged and skips
   * all three steps.
   */
  public static void handleRawReferrer(String rawReferrer) {
    Logger2.debug("raw: %s", rawReferrer);
    try {
      String decodedReferrer = URLDecoder.decode(rawReferrer, "UTF-8");
      Logger2.debug("decodedReferrer: %s", decodedReferrer);
      trackInstallReferrer(decodedReferrer);
      AnalyticsEvents.setAcquirerProperties(
          new EventBuilder()
              .setEventName("Install")
              .setUri(decodedReferrer)
          , TimeFormatter.nowUtcTimestamp());
      logEventOnSenderTimeline("InviteeInstalled");
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      Logger2.info(new RuntimeException(e), "### error while decoding  rawReferrer ");
    }

  }

  /**
   * Acquisition fields come from the stored acquirer info when it exists. Without it the user is
   * self-acquired through the organic channel, with generation 0 and no origin or message id. The
   * push id is the current FCM token and the user id comes from preferences.
   */
  public static User buildUser(String name) {
    String pushId = FcmTokenUpdater.getFcmToken();
    // Acquired Properties
    String acquirerId;
    String acquirerChannel;
    String acquirerInviteOrigin;
    String acquirerMessageId;
    int generation = 0;
    final AcquirerInfo acquirerInfo = AppContextHolder.get(PreferenceKeys.acquirerInfo);
    if (acquirerInfo != null) {
      acquirerId = acquirerInfo.getAcquirerId();
      acquirerChannel = acquirerInfo.getAcquirerChannel();
      acquirerInviteOrigin = acquirerInfo.getAcquirerOriginationTime();
      acquirerMessageId = acquirerInfo.getAcquirerMessageId();
      generation = acquirerInfo.getGeneration();
    } else {
      acquirerId = "Self";
      acquirerChannel = "Organic";
      acquirerInviteOrigin = null;
      acquirerMessageId = null;
    }

    return new User(getUserId(), pushId, name, acquirerId, acquirerChannel, acquirerInviteOrigin, acquirerMessageId, generation, DeviceType.ANDROID.getValue());
  }

  /**
   * Uses the name from user_prefs, which is null before a name has been saved.
   */
  public static User buildCurrentUser() {
    return buildUser(getUserName());
  }

  /**
   * Builds acquirer info from the server's user, using Self and Organic when the id or channel is
   * empty. The local value is replaced when none is stored, or when it is Self and the server
   * names a different acquirer. When both sides name different non-Self acquirers, the local value
   * is kept and a warning is logged. Example: local Self with server X stores X; local X with
   * server Y keeps X.
   */
  public static void updateAcquirerInfo(User updatedUser) {
    final AcquirerInfo acquirerInfo = new AcquirerInfo(
        TextUtils.isEmpty(updatedUser.getAcquirerId()) ? "Self" : updatedUser.getAcquirerId(),
        TextUtils.isEmpty(updatedUser.getAcquirerChannel()) ? "Organic" : updatedUser.getAcquirerChannel(),
        updatedUser.getAcquirerInviteOrigin(), updatedUser.getAcquirerMessageId(), updatedUser.getGeneration(), UserUtils.getUniqueId());

    AcquirerInfo clientAcquiredInfo = AppContextHolder.get(PreferenceKeys.acquirerInfo);
    if (clientAcquiredInfo != null) {
      if (clientAcquiredInfo.getAcquirerId().equals("Self") && !clientAcquiredInfo.getAcquirerId().equals(updatedUser.getAcquirerId())) {
        AppContextHolder.put(PreferenceKeys.acquirerInfo, acquirerInfo);
        Insights.getInstance().updateUserProperties();
      } else if (!clientAcquiredInfo.getAcquirerId().equals("Self") && !clientAcquiredInfo.getAcquirerId().equals(updatedUser.getAcquirerId())) {
        Logger2.warn(new RuntimeException("checkAndUpdateAcquirerInfo, cloud has mismatched acquirerInfo with client"));
      }
    } else {
      AppContextHolder.put(PreferenceKeys.acquirerInfo, acquirerInfo);
      Insights.getInstance().updateUserProperties();
    }
  }


  /**
   * The argument is used as the key into the stored invitee map, the same key recordInvite writes
   * under.
   */
  public static boolean isUserCached(String userName) {
    Map<String, InviteesInfo> invitees = AppContextHolder.get(PreferenceKeys.uniqueInvitees, new HashMap<>());
    return invitees.containsKey(userName);
  }

  /**
   * The first invite for an id stores a record with count 1; repeat invites go to
   * incrementInviteCount, so each call raises the stored count by one.
   */
  public static void recordInvite(String inviteeId) {
    Map<String, InviteesInfo> invitees = AppContextHolder.get(PreferenceKeys.uniqueInvitees, new HashMap<>());
    InviteesInfo inviteesInfo = new InviteesInfo(inviteeId);
    if (isUserCached(inviteeId)) {
      incrementInviteCount(inviteeId);
    } else {
      Logger2.verbose("### invitee not found");
      inviteesInfo.setNumberOfInvitesSent(1);
      invitees.put(inviteeId, inviteesInfo);
      AppContextHolder.put(PreferenceKeys.uniqueInvitees, invitees);
    }
  }

  /**
   * Creates the record if it is absent, adds one to its count, and writes the whole map back so
   * the change persists.
   */
  static InviteesInfo incrementInviteCount(String inviteeId) {
    Map<String, InviteesInfo> invitees = AppContextHolder.get(PreferenceKeys.uniqueInvitees, new HashMap<>());
    InviteesInfo inviteesInfo = invitees.get(inviteeId);
    if (inviteesInfo == null) {
      inviteesInfo = new InviteesInfo(inviteeId);
      invitees.put(inviteeId, inviteesInfo);
    }
    inviteesInfo.setNumberOfInvitesSent(inviteesInfo.getNumberOfInvitesSent() + 1);
    Logger2.verbose("### invitee is already existed and invites %s count for invitee %s ", inviteeId, inviteesInfo.getNumberOfInvitesSent());
    AppContextHolder.put(PreferenceKeys.uniqueInvitees, invitees);
    return inviteesInfo;
  }

  /**
   * Steps run in a fixed order: validation, a blocking POST of the user JSON, then, only on HTTP
   * 200, an analytics refresh and local saves of udid, name and the app mode marker. Last, the
   * response body is parsed as the server's copy of the user. Invalid input throws
   * RuntimeException before any request, and a non-200 status throws IOException before anything
   * is saved locally.
   */
  public static User updateUserDetails(User user) throws IOException {
    if (!isValidUser(user)) {
      throw new RuntimeException("Invalid user");
    }
    PopChatApiClient apiClient = new ApiFactory().build(PopChatApiClient.class);
    String userJson = JsonUtils.getGson().toJson(user);
    Logger2.info(userJson);
    ApiRequest updateUserRequest = new ApiRequest()
        .withPath("/user")
        .withHttpMethod(HttpMethodName.POST)
        .withBody(userJson)
        .withHeaders(TalkUtils.buildJsonHeaders(userJson));
    ApiResponse apiResponse = apiClient.execute(updateUserRequest);
    if (apiResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("Failed to update user details with status code " + apiResponse.getStatusCode());
    }
    Insights.getInstance().updateUserProperties();
    SharedPreferences mPrefs = getUserPrefs(AppContextHolder.getContext());
    // we save fcmId again after successfully updating the user details
    mPrefs.edit().putString("saved_fcm_id", user.getUdid()).apply();
    // we save userName once user details are updated
    mPrefs.edit().putString("user_name", user.getName()).apply();
    AppContextHolder.put(PreferenceKeys.appVersionCodeLastValue, AppGlobals.mode);
    Logger2.debug("# updateUserDetails, updated for user: %s", JsonUtils.getGson().toJson(user));
    final User responseUser;
    try (InputStreamReader reader = new InputStreamReader(apiResponse.getRawContent())) {
      responseUser = JsonUtils.getGson().fromJson(reader, User.class);
    }
    return responseUser;
  }

  /**
   * Prepends + so the number is read as international for region lookup. When a region is found,
   * the number is returned formatted for that region; otherwise the result is null. The result is
   * formatted, not hashed.
   */
  public static String getHashedPhone(String phoneNumber) {
    String prefix = "+";
    String region = PhoneContactHelper.getRegionFromNumber(prefix + phoneNumber);
    if (region != null) {
      phoneNumber = PhoneNumberHelper.formatForRegion(phoneNumber, region);
      return phoneNumber;
    }
    return null;
  }

  /**
   * An acquired user is one generation past the stored value, so stored generation 2 gives 3.
   * Unacquired users, or a missing record, give 0.
   */
  public static int getNextGeneration() {
    AcquirerInfo acquirerInfo = AppContextHolder.get(PreferenceKeys.acquirerInfo);
    if (acquirerInfo != null && acquirerInfo.isAcquiredUser()) {
      return acquirerInfo.getGeneration() + 1;
    }
    return 0;
  }

  /**
   * Marks the user as registered and saves the name in user_prefs, then refreshes analytics and
   * reconciles acquirer info. existingUser must not be null, because updateAcquirerInfo reads its
   * fields.
   */
  public static void saveRegisteredUser(String userName, User existingUser) {
    SharedPreferences mPrefs = getUserPrefs(AppContextHolder.getContext());

    mPrefs.edit().putBoolean("isUserRegistered", true).apply();
    mPrefs.edit().putString("user_name", userName).apply();

    Insights.getInstance().updateUserProperties();
    updateAcquirerInfo(existingUser);
  }

  /**
   * The fresh-install flag is cleared only when at least one history message comes back and is
   * processed, so an empty result leaves it pending for a later call. Any exception is logged at
   * debug level and swallowed.
   */
  public static void fetchFirstTimeHistory() {
    Logger2.debug("# fetchFirstTimeHistoryMessages");
    try {
      List<Message> messages = HistorySync.fetchAllMessages();
      if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(messages)) {
        Logger2.verbose("Number of history messages %d ", messages.size());
        new HistoryMessageProcessor().processHistory(messages);
        if (UserUtils.isFirstTimeHistoryPending()) {
          AppContextHolder.put(PreferenceKeys.isFreshInstall, false);
        }
      } else {
        Logger2.verbose("History messages not existed");
      }
    } catch (Exception e) {
      Logger2.debug("# fetchFirstTimeHistoryMessages %s", e.getMessage());
    }
  }

  /**
   * Only users with an acquirer id other than Self, compared ignoring case, send the event. The
   * acquirer id fills both acquirerId and sender, and the stored invitee id fills receiver. The
   * event JSON is built on the caller's thread and sent as text of the form event=<json> from a
   * background task, whose failures are only logged.
   */
  public static void logEventOnSenderTimeline(String eventName) {
    AcquirerInfo acquirerInfo = AppContextHolder.get(PreferenceKeys.acquirerInfo);
    if (acquirerInfo != null && !acquirerInfo.getAcquirerId().equalsIgnoreCase("Self")) {
      Map<String, String> eventProperties = new HashMap<>();
      eventProperties.put("receiver", acquirerInfo.getInviteeId());
      eventProperties.put("acquirerId", acquirerInfo.getAcquirerId());
      eventProperties.put("sender", acquirerInfo.getAcquirerId());
      eventProperties.put("acquisitionChannel", acquirerInfo.getAcquirerChannel());
      eventProperties.put("messageId", acquirerInfo.getAcquirerMessageId());
      AmplitudeEvent event = new AmplitudeEvent(acquirerInfo.getAcquirerId(), eventName, eventProperties);
      String eventArgs = "event=" + JsonUtils.getGson().toJson(event);
      TaskRunner.runInBackground("logEventOnSenderTimeline", () -> {
        try {
          UserUtils.sendAmplitudeEvent(eventArgs);
          Logger2.verbose("successfully logged event on senders timeline");
        } catch (Exception e) {
          Logger2.warn(e);
        }
      });
    } else {
      Logger2.debug("logEventOnSenderTimeline, Not able to log event on senders timeline with acquirerInfo");
    }
  }

  /**
   * Returns the HTTP status, or 0 when the call throws before a response arrives. Success is
   * logged only for 200 with a non-null body, and any non-null body is closed whatever the status.
   */
  static int sendAmplitudeEvent(String eventArgs) {
    int responseCode = 0;
    okhttp3.RequestBody eventRequestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), eventArgs);
    try {
      retrofit2.Response<okhttp3.ResponseBody> apiResponse = RetrofitFactory.getAmplitudeRetrofit().create(ApiInterface.class).createAmplitudeEvent(MediaUrls.getAmplitudeKey(), eventRequestBody).execute();
      responseCode = apiResponse.code();
      if (responseCode == HttpURLConnection.HTTP_OK && apiResponse.isSuccessful() && apiResponse.body() != null) {
        Logger2.info("Sent Registered Event Successfully");
      } else {
        Logger2.warn(new RuntimeException("logAmplitudeEvent, Failed to send registered status code"));
      }
      if (apiResponse.body() != null) {
        apiResponse.body().close();
      }
    } catch (Exception e) {
      Logger2.info(e, "logAmplitudeEvent, Failed to make sendRegisteredEvent API call with request");
    }
    return responseCode;
  }

  /**
   * Starts from 0 when unset, so the first call stores 1.
   */
  public static void incrementTotalInvitesCount() {
    int totalInvitesCount = AppContextHolder.get(PreferenceKeys.totalInvitesCount, 0);
    totalInvitesCount++;
    AppContextHolder.put(PreferenceKeys.totalInvitesCount, totalInvitesCount);
    Logger2.debug("updateTotalInvitesCount current value is: %s", AppContextHolder.get(PreferenceKeys.totalInvitesCount));
  }

  public static boolean hasUser(String id) {
    return getOrFetchUser(id) != null;
  }

  /**
   * Blocking GET of /notifysenders/{userId} with new set to true or false. The response is not
   * inspected, and exceptions from execute reach the caller.
   */
  public static void notifySenders(boolean newReceivedMessages) {
    PopChatApiClient apiClient = new ApiFactory().build(PopChatApiClient.class);
    ApiRequest notifySendersRequest = new PopApiRequest()
        .withHttpMethod(HttpMethodName.GET)
        .withPath("/notifysenders/" + getUserId())
        .withParameter("new", String.valueOf(newReceivedMessages));
    Logger2.info("notifySenders: %s", notifySendersRequest.getPath());
    apiClient.execute(notifySendersRequest);
  }

  /**
   * Only numbers found in the address book are looked up. The lookup fills the local user table
   * through getOrFetchUser, and its result is discarded.
   */
  public static void inviteFromAddressBook(String numberToInvite) {
    Contact contact = PhoneContactHelper.getContactForNumber(AppContextHolder.getContext(), numberToInvite);
    if (contact != null && contact.isAvailableInAddressBook()) {
      UserUtils.getOrFetchUser(contact.getContactNumber());
    }
  }

  /**
   * Reads, changes and writes back the stored set of ids; an id already present leaves the set
   * unchanged.
   */
  public static void addCallLogId(Integer id) {
    Set<Integer> existingCallIds = AppContextHolder.get(PreferenceKeys.callLogIds, new HashSet<>());
    Logger2.verbose("@@@ added to existing call log ids %s and requested id %s ", existingCallIds, id);
    existingCallIds.add(id);
    AppContextHolder.put(PreferenceKeys.callLogIds, existingCallIds);
  }

  public static boolean isCallLogIdExisting(int id) {
    Set<Integer> existingCallIds = AppContextHolder.get(PreferenceKeys.callLogIds, new HashSet<>());
    Logger2.verbose("@@@ existingCallIds %s and requested id %s ", existingCallIds, id);
    return existingCallIds.contains(id);
  }

  /**
   * True only when the stored acquirer info marks an acquired user and its acquirer id equals the
   * argument; the argument must not be null.
   */
  public static boolean isAcquiredBy(String id) {
    AcquirerInfo acquirerInfo = AppContextHolder.get(PreferenceKeys.acquirerInfo);
    boolean isAcquiredUser = acquirerInfo != null && acquirerInfo.isAcquiredUser();
    if (isAcquiredUser && id.equals(acquirerInfo.getAcquirerId())) {
      return true;
    }
    return false;
  }

  /**
   * True only when the dialog has not been shown yet and the sent-message count has reached the
   * remote-config threshold. Example: with a threshold of 5, five sent messages give true and four
   * give false.
   */
  public static boolean shouldShowRatingDialog() {
    int sentMessageCount = PopDatabaseHelper.getInstance().getSentMessageCount();
    int countThreshold = (int) RemoteConfigManager.getInstance().getLong("app_rating_dialog_minimum_sent_messages");
    boolean isAppRatingDialogShown = AppContextHolder.get(PreferenceKeys.isAppRatingDialogShown);
    return !isAppRatingDialogShown && sentMessageCount >= countThreshold;
  }

}
