/*
 * Declares the app's preference keys as shared constants. Each key is a PrefKey that pairs a name
 * string with the type its value has. All keys are created once in the static block when the class
 * first loads, so callers only reference the fields. Plain types pass a Class, while generic
 * collections pass a Gson TypeToken, because a class literal cannot carry type arguments such as
 * Map<String, String>.
 */
package ai.pop.talk.app2;

import ai.pop.talk.abtest.SmsWidgetAbTest;
import ai.pop.talk.amplitude.UserProperties;
import ai.pop.talk.ml.GestureDetectionAlgorithm;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.model.AudioProfile;
import ai.pop.talk.model.InviteesInfo;
import ai.pop.talk.model.SmsRetryInfo;

import com.appscope.prefs.PrefKey;
import com.digits.sdk.android.models.PhoneNumber;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PreferenceKeys {
    public static final PrefKey<String> countryCode;
    public static final PrefKey<String> userId;
    public static final PrefKey<Integer> appVersionCodeLastValue;
    public static final PrefKey<String> uniqueId;
    public static final PrefKey<String> lastStatusHistoryApiCallTimestamp;
    public static final PrefKey<PhoneNumber> selectedPhoneNumber;
    public static final PrefKey<Map<String, String>> transcriptLanguageCode;
    public static final PrefKey<Boolean> isFreshInstall;
    public static final PrefKey<Integer> inviteIndex;
    public static final PrefKey<Boolean> shouldSendSetupCompleteEvent;
    public static final PrefKey<AcquirerInfo> acquirerInfo;
    public static final PrefKey<String> userInstallDate;
    public static final PrefKey<Map<String, InviteesInfo>> uniqueInvitees;
    public static final PrefKey<AudioProfile> audioProfile;
    public static final PrefKey<GestureDetectionAlgorithm> gestureDetectionAlgorithm;
    public static final PrefKey<Long> installSystemTimeInMillis;
    public static final PrefKey<Boolean> smartResponse;
    public static final PrefKey<Boolean> widgetVoiceMessages;
    public static final PrefKey<Boolean> acceptedTermsOfService;
    public static final PrefKey<Boolean> hasAskedOnceForPermissions;
    public static final PrefKey<Boolean> permissionAllowedMicrophone;
    public static final PrefKey<Boolean> permissionAllowedPhone;
    public static final PrefKey<Boolean> permissionAllowedContacts;
    public static final PrefKey<Boolean> permissionAllowedSms;
    public static final PrefKey<Boolean> permissionAllowedStorage;
    public static final PrefKey<Boolean> permissionsAllGranted;
    public static final PrefKey<Boolean> selectedAsDefaultSmsApp;
    public static final PrefKey<SmsWidgetAbTest> smsWidgetAbTest;
    public static final PrefKey<Map<String, SmsRetryInfo>> inviteesToRetry;
    public static final PrefKey<Boolean> isIntroVideoShown;
    public static final PrefKey<Calendar> phoneStateEventDate;
    public static final PrefKey<Boolean> buildContactsCompleted;
    public static final PrefKey<Boolean> smartResponseNotificationAccepted;
    public static final PrefKey<Map<String, Calendar>> missedCallInviteesData;
    public static final PrefKey<UserProperties> userProperties;
    /**
     * Declared as a raw Set, so the compiler fixes no element type and callers must cast the
     * elements themselves.
     */
    public static final PrefKey<Set> existingSmsRecipients;
    public static final PrefKey<String> originalDefaultSmsAppPackageName;
    public static final PrefKey<Boolean> shownDragAppToHomeScreenPrompt;
    public static final PrefKey<Integer> totalInvitesCount;
    public static final PrefKey<Boolean> isFavoriteInvitesPromptShown;
    public static final PrefKey<Boolean> madePopDefaultSmsAppOnInitialSetup;
    public static final PrefKey<Set<Integer>> callLogIds;
    public static final PrefKey<ArrayList<String>> archivedIds;
    /**
     * Its TypeToken names AtomicInteger, a type with no type arguments, so it carries the same
     * type that AtomicInteger.class would.
     */
    public static final PrefKey<AtomicInteger> lastInviteTime;
    public static final PrefKey<Map<String, Calendar>> inviteOptionsDialogStatusData;

    /**
     * These are declared apart from the others but are created in the same static block.
     */
    public static final PrefKey<Boolean> isAppRatingDialogShown;
    public static final PrefKey<Boolean> splashCompleted;

    static {
        // Each PrefKey is built raw, so the compiler does not check the Class or TypeToken
        // argument against the field's type parameter. For example, PrefKey<Integer> given
        // String.class still compiles, so the two must be kept in step by hand.
        countryCode = new PrefKey("country_code", String.class);
        userId = new PrefKey("userId", String.class);
        // The name string "appVersionCodeLastValueInCloud" differs from the field name. The string
        // is what reaches PrefKey, so renaming the field alone leaves it as it is.
        appVersionCodeLastValue = new PrefKey("appVersionCodeLastValueInCloud", Integer.class);
        uniqueId = new PrefKey("uniqueId", String.class);
        lastStatusHistoryApiCallTimestamp = new PrefKey("last_status_history_api_call_timestamp", String.class);
        selectedPhoneNumber = new PrefKey("selectedPhoneNumber", PhoneNumber.class);
        // type first holds the token for transcriptLanguageCode and is reassigned later for
        // inviteesToRetry. Each key receives the token current when it is constructed, so the
        // reassignment cannot touch the earlier key.
        TypeToken type = new TypeToken<Map<String, String>>() {};
        transcriptLanguageCode = new PrefKey("transcript_language_code", type);
        isFreshInstall = new PrefKey("isFreshInstall", Boolean.class);
        // Only this key and gestureDetectionAlgorithm take a third argument, a String array whose
        // one entry is "amplitudeSynced".
        inviteIndex = new PrefKey("inviteIndex", Integer.class, new String[]{"amplitudeSynced"});
        shouldSendSetupCompleteEvent = new PrefKey("shouldSendSetupCompleteEvent", Boolean.class);
        acquirerInfo = new PrefKey("acquirerInfo", AcquirerInfo.class);
        userInstallDate = new PrefKey("userInstallDate", String.class);
        // The anonymous subclass {} is what lets TypeToken keep Map<String, InviteesInfo> at
        // runtime despite type erasure.
        uniqueInvitees = new PrefKey("uniqueInvitees", new TypeToken<Map<String, InviteesInfo>>() {});
        audioProfile = new PrefKey("audioProfile", AudioProfile.class);
        gestureDetectionAlgorithm = new PrefKey("gestureDetectionAlgorithm", GestureDetectionAlgorithm.class, new String[]{"amplitudeSynced"});
        installSystemTimeInMillis = new PrefKey("installSystemTimeInMillis", Long.class);
        smartResponse = new PrefKey("smartResponse", Boolean.class);
        widgetVoiceMessages = new PrefKey("widgetVoiceMessages", Boolean.class);
        acceptedTermsOfService = new PrefKey("acceptedTermsOfService", Boolean.class);
        hasAskedOnceForPermissions = new PrefKey("hasAskedOnceForPermissions", Boolean.class);
        permissionAllowedMicrophone = new PrefKey("permissionAllowedMicrophone", Boolean.class);
        permissionAllowedPhone = new PrefKey("permissionAllowedPhone", Boolean.class);
        permissionAllowedContacts = new PrefKey("permissionAllowedContacts", Boolean.class);
        permissionAllowedSms = new PrefKey("permissionAllowedSms", Boolean.class);
        permissionAllowedStorage = new PrefKey("permissionAllowedStorage", Boolean.class);
        permissionsAllGranted = new PrefKey("permissionsAllGranted", Boolean.class);
        selectedAsDefaultSmsApp = new PrefKey("selectedAsDefaultSmsApp", Boolean.class);
        smsWidgetAbTest = new PrefKey("smsWidgetAbTest", SmsWidgetAbTest.class);
        type = new TypeToken<Map<String, SmsRetryInfo>>() {};
        inviteesToRetry = new PrefKey("inviteesToRetry", type);
        isIntroVideoShown = new PrefKey("isIntroVideoShown", Boolean.class);
        phoneStateEventDate = new PrefKey("phoneStateEventDate", Calendar.class);
        buildContactsCompleted = new PrefKey("buildContactsCompleted", Boolean.class);
        smartResponseNotificationAccepted = new PrefKey("smartResponseNotificationAccepted", Boolean.class);
        // Calendar values appear here, in inviteOptionsDialogStatusData and alone in
        // phoneStateEventDate, so all three depend on how PrefKey handles Calendar.
        missedCallInviteesData = new PrefKey("missedCallInviteesData", new TypeToken<Map<String, Calendar>>() {});
        userProperties = new PrefKey("userProperties", UserProperties.class);
        existingSmsRecipients = new PrefKey("existingSmsRecipients", new TypeToken<Set>() {});
        originalDefaultSmsAppPackageName = new PrefKey("originalDefaultSmsAppPackageName", String.class);
        shownDragAppToHomeScreenPrompt = new PrefKey("shownDragAppToHomeScreenPrompt", Boolean.class);
        totalInvitesCount = new PrefKey("totalInvitesCount", Integer.class);
        isFavoriteInvitesPromptShown = new PrefKey("isFavoriteInvitesPromptShown", Boolean.class);
        madePopDefaultSmsAppOnInitialSetup = new PrefKey("madePopDefaultSmsAppOnInitialSetup", Boolean.class);
        // Set<Integer> and ArrayList<String> need a TypeToken for the same reason as the maps
        // above.
        callLogIds = new PrefKey("callLogIds", new TypeToken<Set<Integer>>(){});
        archivedIds = new PrefKey("archivedIds", new TypeToken<ArrayList<String>>(){});
        lastInviteTime = new PrefKey("lastInviteTime", new TypeToken<AtomicInteger>() {});
        // Like country_code and transcript_language_code, this name string is snake case, while
        // most others here are camel case.
        inviteOptionsDialogStatusData = new PrefKey("invite_options_dialog_status_data", new TypeToken<Map<String, Calendar>>() {});
        isAppRatingDialogShown = new PrefKey("isAppRatingDialogShown", Boolean.class);
        splashCompleted = new PrefKey("splashCompleted", Boolean.class);
    }
}
