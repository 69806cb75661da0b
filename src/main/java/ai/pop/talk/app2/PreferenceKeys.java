package ai.pop.talk.app2;

import ai.pop.talk.abtest.SmsWidgetAbTest;
import ai.pop.talk.amplitude.UserProperties;
import ai.pop.talk.ml.GestureDetectionAlgorithm;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.model.AudioProfile;
import ai.pop.talk.model.InviteesInfo;
import ai.pop.talk.model.SmsRetryInfo;

import com.a.a.c_2;
import com.digits.sdk.android.models.h;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every field is final and is assigned exactly once in the static block below, when the class is
 * first initialized.
 */
public class PreferenceKeys {
    public static final c_2<String> countryCode;
    public static final c_2<String> userId;
    public static final c_2<Integer> appVersionCodeLastValue;
    public static final c_2<String> uniqueId;
    public static final c_2<String> lastStatusHistoryApiCallTimestamp;
    public static final c_2<h> selectedPhoneNumber;
    public static final c_2<Map<String, String>> transcriptLanguageCode;
    public static final c_2<Boolean> isFreshInstall;
    public static final c_2<Integer> inviteIndex;
    public static final c_2<Boolean> shouldSendSetupCompleteEvent;
    public static final c_2<AcquirerInfo> acquirerInfo;
    public static final c_2<String> userInstallDate;
    public static final c_2<Map<String, InviteesInfo>> uniqueInvitees;
    public static final c_2<AudioProfile> audioProfile;
    public static final c_2<GestureDetectionAlgorithm> gestureDetectionAlgorithm;
    public static final c_2<Long> installSystemTimeInMillis;
    public static final c_2<Boolean> smartResponse;
    public static final c_2<Boolean> widgetVoiceMessages;
    public static final c_2<Boolean> acceptedTermsOfService;
    public static final c_2<Boolean> hasAskedOnceForPermissions;
    public static final c_2<Boolean> permissionAllowedMicrophone;
    public static final c_2<Boolean> permissionAllowedPhone;
    public static final c_2<Boolean> permissionAllowedContacts;
    public static final c_2<Boolean> permissionAllowedSms;
    public static final c_2<Boolean> permissionAllowedStorage;
    public static final c_2<Boolean> permissionsAllGranted;
    public static final c_2<Boolean> selectedAsDefaultSmsApp;
    public static final c_2<SmsWidgetAbTest> smsWidgetAbTest;
    public static final c_2<Map<String, SmsRetryInfo>> inviteesToRetry;
    public static final c_2<Boolean> isIntroVideoShown;
    public static final c_2<Calendar> phoneStateEventDate;
    public static final c_2<Boolean> buildContactsCompleted;
    public static final c_2<Boolean> smartResponseNotificationAccepted;
    public static final c_2<Map<String, Calendar>> missedCallInviteesData;
    public static final c_2<UserProperties> userProperties;
    /**
     * This is a raw Set: neither the field nor its TypeToken records an element type, so element
     * types are not checked anywhere.
     */
    public static final c_2<Set> existingSmsRecipients;
    public static final c_2<String> originalDefaultSmsAppPackageName;
    public static final c_2<Boolean> shownDragAppToHomeScreenPrompt;
    public static final c_2<Integer> totalInvitesCount;
    public static final c_2<Boolean> isFavoriteInvitesPromptShown;
    public static final c_2<Boolean> madePopDefaultSmsAppOnInitialSetup;
    public static final c_2<Set<Integer>> callLogIds;
    public static final c_2<ArrayList<String>> archivedIds;
    public static final c_2<AtomicInteger> lastInviteTime;
    public static final c_2<Map<String, Calendar>> inviteOptionsDialogStatusData;

    public static final c_2<Boolean> isAppRatingDialogShown;

    static {
        // The constructors are called raw, so assigning to the typed fields is unchecked; a
        // mismatch between a field's type argument and the Class or TypeToken passed is not caught
        // at compile time.
        countryCode = new c_2("country_code", String.class);
        userId = new c_2("userId", String.class);
        // The string here ends in "InCloud" while the field name does not; some other strings
        // below are snake_case. Search by the string, not the field name.
        appVersionCodeLastValue = new c_2("appVersionCodeLastValueInCloud", Integer.class);
        uniqueId = new c_2("uniqueId", String.class);
        lastStatusHistoryApiCallTimestamp = new c_2("last_status_history_api_call_timestamp", String.class);
        selectedPhoneNumber = new c_2("selectedPhoneNumber", h.class);
        // Generic types go through an anonymous TypeToken subclass because a Class literal cannot
        // hold type arguments such as Map<String, String>; the subclass keeps them readable at
        // runtime.
        TypeToken type = new TypeToken<Map<String, String>>() {};
        transcriptLanguageCode = new c_2("transcript_language_code", type);
        isFreshInstall = new c_2("isFreshInstall", Boolean.class);
        // Only this key and gestureDetectionAlgorithm pass the extra "amplitudeSynced" array.
        inviteIndex = new c_2("inviteIndex", Integer.class, new String[]{"amplitudeSynced"});
        shouldSendSetupCompleteEvent = new c_2("shouldSendSetupCompleteEvent", Boolean.class);
        acquirerInfo = new c_2("acquirerInfo", AcquirerInfo.class);
        userInstallDate = new c_2("userInstallDate", String.class);
        uniqueInvitees = new c_2("uniqueInvitees", new TypeToken<Map<String, InviteesInfo>>() {});
        audioProfile = new c_2("audioProfile", AudioProfile.class);
        gestureDetectionAlgorithm = new c_2("gestureDetectionAlgorithm", GestureDetectionAlgorithm.class, new String[]{"amplitudeSynced"});
        installSystemTimeInMillis = new c_2("installSystemTimeInMillis", Long.class);
        smartResponse = new c_2("smartResponse", Boolean.class);
        widgetVoiceMessages = new c_2("widgetVoiceMessages", Boolean.class);
        acceptedTermsOfService = new c_2("acceptedTermsOfService", Boolean.class);
        hasAskedOnceForPermissions = new c_2("hasAskedOnceForPermissions", Boolean.class);
        permissionAllowedMicrophone = new c_2("permissionAllowedMicrophone", Boolean.class);
        permissionAllowedPhone = new c_2("permissionAllowedPhone", Boolean.class);
        permissionAllowedContacts = new c_2("permissionAllowedContacts", Boolean.class);
        permissionAllowedSms = new c_2("permissionAllowedSms", Boolean.class);
        permissionAllowedStorage = new c_2("permissionAllowedStorage", Boolean.class);
        permissionsAllGranted = new c_2("permissionsAllGranted", Boolean.class);
        selectedAsDefaultSmsApp = new c_2("selectedAsDefaultSmsApp", Boolean.class);
        smsWidgetAbTest = new c_2("smsWidgetAbTest", SmsWidgetAbTest.class);
        // The local type is reused, so each use must follow its own assignment directly, or a key
        // picks up the previous token.
        type = new TypeToken<Map<String, SmsRetryInfo>>() {};
        inviteesToRetry = new c_2("inviteesToRetry", type);
        isIntroVideoShown = new c_2("isIntroVideoShown", Boolean.class);
        phoneStateEventDate = new c_2("phoneStateEventDate", Calendar.class);
        buildContactsCompleted = new c_2("buildContactsCompleted", Boolean.class);
        smartResponseNotificationAccepted = new c_2("smartResponseNotificationAccepted", Boolean.class);
        missedCallInviteesData = new c_2("missedCallInviteesData", new TypeToken<Map<String, Calendar>>() {});
        userProperties = new c_2("userProperties", UserProperties.class);
        existingSmsRecipients = new c_2("existingSmsRecipients", new TypeToken<Set>() {});
        originalDefaultSmsAppPackageName = new c_2("originalDefaultSmsAppPackageName", String.class);
        shownDragAppToHomeScreenPrompt = new c_2("shownDragAppToHomeScreenPrompt", Boolean.class);
        totalInvitesCount = new c_2("totalInvitesCount", Integer.class);
        isFavoriteInvitesPromptShown = new c_2("isFavoriteInvitesPromptShown", Boolean.class);
        madePopDefaultSmsAppOnInitialSetup = new c_2("madePopDefaultSmsAppOnInitialSetup", Boolean.class);
        callLogIds = new c_2("callLogIds", new TypeToken<Set<Integer>>(){});
        archivedIds = new c_2("archivedIds", new TypeToken<ArrayList<String>>(){});
        lastInviteTime = new c_2("lastInviteTime", new TypeToken<AtomicInteger>() {});
        inviteOptionsDialogStatusData = new c_2("invite_options_dialog_status_data", new TypeToken<Map<String, Calendar>>() {});
        isAppRatingDialogShown = new c_2("isAppRatingDialogShown", Boolean.class);
    }
}
