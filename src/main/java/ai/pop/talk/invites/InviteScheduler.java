/*
 * Schedules SMS invites through WorkManager, sends them with SmsManager and chains follow-up
 * attempts. enqueueInvite gives each invite a start delay that grows with a counter kept in app
 * preferences. sendDelayed sends the text, lowers that counter and calls scheduleNextRetry. Each
 * retry is queued as separate work after a remote-configured number of minutes, and retryInvite
 * sends it with the template for its attempt number. Counter reads and writes take the class lock
 * because InviteSender builds a fresh instance per invite, so an instance lock alone would not
 * serialize them.
 */
package ai.pop.talk.invites;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.model.InviteTemplateDetails;
import ai.pop.talk.model.SmsRetryInfo;
import ai.pop.talk.model.User;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.InviteHelper;
import ai.pop.talk.utils.RemoteConfigManager;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;

import timber.log.Timber;
import com.appscope.prefs.AppContextHolder;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class InviteScheduler {

    /**
     * Fixed seed: every process start draws the same sequence of jitter values, each from 0 to 19
     * as used below.
     */
    private final static Random random = new Random(5);

    /**
     * Starts at the epoch seconds and is incremented per PendingIntent, so sent and delivered
     * intents of different invites get distinct request codes. PendingIntent matching ignores
     * extras, so the same action and code would return the earlier intent carrying the first
     * invite's properties.
     */
    private final static AtomicInteger requestCodes = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * Shared by every invite and retry request: work may run with no network, on battery, not
     * charging and while the device is in use.
     */
    private final static Constraints constraints =
            new Constraints.Builder().setRequiresDeviceIdle(false).setRequiredNetworkType(NetworkType.NOT_REQUIRED).setRequiresCharging(false).setRequiresBatteryNotLow(false).build();

    /**
     * Seconds per queued invite used to stagger sends, read from remote config when the instance
     * is built.
     */
    private final long inviteDelay;
    /**
     * Minutes to wait before each retry attempt, also read once from remote config.
     */
    private final long inviteRetryDelay;

    /**
     * Fetches remote config before reading the two delays, so each new instance holds the values
     * current at its construction.
     */
    public InviteScheduler() {
        if (Build.VERSION.SDK_INT >= 23) {
            constraints.setRequiresDeviceIdle(false);
        }
        // fetch initial values from remote
        RemoteConfigManager.getInstance().activateAndFetch();
        inviteDelay = RemoteConfigManager.getInstance().getLong("invites_delay_in_seconds");
        inviteRetryDelay = RemoteConfigManager.getInstance().getLong("invites_retry_delay_in_minutes");
    }

    public synchronized void enqueueInvite(InviteProperties inviteProperties) {

        AnalyticsEvents.logDebugSendInvite(inviteProperties.getReceiverId(), "enqueue");

        AtomicInteger count;
        long delayInInvites;
        // Locked on the class, not the instance, because sendDelayed updates the same counter
        // under this lock from another scheduler object.
        synchronized (InviteScheduler.class) {
            // The counter defaults to 1 and rises by one per queued invite. With an inviteDelay of
            // 30, the first invite waits 30 s and moves the counter to 2, and the next waits 60 s.
            // sendDelayed decrements it after each send.
            count = AppContextHolder.get(PreferenceKeys.lastInviteTime, new AtomicInteger(1));
            delayInInvites = count.get() * inviteDelay;

            count.getAndIncrement();
            AppContextHolder.put(PreferenceKeys.lastInviteTime, count);
        }

        OneTimeWorkRequest sendSmsRequest = new OneTimeWorkRequest.Builder(SmsInviteWorker.class)
                .setInitialDelay(delayInInvites, TimeUnit.SECONDS)
                .setInputData(buildInputData(inviteProperties))
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.SECONDS)
                .build();

        WorkManager.getInstance().enqueue(sendSmsRequest);

        // Logs the counter after the increment, one above the multiplier used for this delay.
        Timber.d("Invites: Count %s Scheduled for : %s", count.get(), inviteProperties.getReceiverId());

    }


    /**
     * Queues one follow-up attempt. No backoff is set here, and the JSON goes under
     * retry_invite_data instead of invite_data.
     */
    private void scheduleRetry(InviteProperties inviteProperties) {

        OneTimeWorkRequest sendSmsRequest = new OneTimeWorkRequest.Builder(SmsInviteRetryWorker.class)
                .setInitialDelay(inviteRetryDelay, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInputData(buildRetryData(inviteProperties))
                .build();

        WorkManager.getInstance().enqueue(sendSmsRequest);

        Timber.d("Invites: scheduled retry for %s", inviteProperties.getReceiverId());
    }

    private Data buildRetryData(InviteProperties inviteProperties) {
        return
            new Data.Builder()
                .putString("retry_invite_data", JsonUtils.getGson().toJson(inviteProperties))
                .build();
    }

    private Data buildInputData(InviteProperties inviteProperties) {
        return
            new Data.Builder()
                .putString("invite_data", JsonUtils.getGson().toJson(inviteProperties))
                .build();
    }

    /**
     * Deserializes a queued invite and sends it on a background thread after a random pause of 0
     * to 19 seconds. The SmsRetryInfo starts at attempt 1 with the current time. The current
     * delays are copied into the properties so they travel with the JSON of any retry.
     */
    public void sendDelayed(final UUID uuid, final String json) {

        int delay = random.nextInt(20);

        TaskRunner.runInBackgroundAfter("doWork delayed execution by " + 1000 * delay, new Runnable() {
            @Override
            public void run() {
                InviteProperties inviteProperties = JsonUtils.getGson().fromJson(json, InviteProperties.class);

                AnalyticsEvents.logDebugSendInvite(inviteProperties.getReceiverId(), "doWork");

                inviteProperties.setSmsRetryInfo(
                    new SmsRetryInfo(
                        inviteProperties.getReceiverId(),
                        inviteProperties.getParentMessageId(),
                        inviteProperties.getShortUrl(),
                        inviteProperties.getConversationId(),
                        1,
                        System.currentTimeMillis(),
                        InviteHelper.getInviteTypeOrDefault(inviteProperties).getValue(),
                        inviteProperties.getInviteTemplateDetails(),
                        inviteProperties.getSmsText()));

                inviteProperties.setInviteDelay(inviteDelay);
                inviteProperties.setInviteRetryDelay(inviteRetryDelay);

                sendMultipartSms(inviteProperties, getSmsManager(inviteProperties));

                InviteHelper.trackInvite("Invite", inviteProperties);

                // Lowers the stagger counter under the same class lock that enqueueInvite uses, so
                // invites queued later start from a shorter delay.
                synchronized (InviteScheduler.class) {
                    AtomicInteger count = AppContextHolder.get(PreferenceKeys.lastInviteTime, new AtomicInteger(1));

                    Timber.d("Invites: sent SMS to %s count %s done executing %s", inviteProperties.getReceiverId(), count.get(), uuid);

                    count.getAndDecrement();

                    AppContextHolder.put(PreferenceKeys.lastInviteTime, count);
                }

                // Whether a follow-up is queued depends on shouldRetry, which queries the cloud
                // for the receiver.
                scheduleNextRetry(inviteProperties);

                AnalyticsEvents.trackAndFlush(inviteProperties.getReceiverId());

            }
        }, 1000 * delay);
    }

    /**
     * A dual-SIM invite uses the subscription from InviteHelper. A value of -1 means none was
     * found, and the default manager is then used, as for single-SIM invites.
     */
    private SmsManager getSmsManager(InviteProperties inviteProperties) {

        if (inviteProperties.isDualSIM()) {
            int subscriptionId = InviteHelper.getDualSimSubscriptionId();
            if (subscriptionId != -1) {
                return SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
            } else {
                return SmsManager.getDefault();
            }
        } else {
            return SmsManager.getDefault();
        }
    }

    /**
     * divideMessage splits the body into carrier-sized parts. One sent and one delivered intent
     * are passed in lists, whatever the part count.
     */
    private void sendMultipartSms(InviteProperties inviteProperties, SmsManager smsManager) {

        PendingIntent sentIntent = createSmsIntent("ai.pop.talk.SMS_SENT_ACTION", inviteProperties);
        PendingIntent deliveredIntent = createSmsIntent("ai.pop.talk.SMS_DELIVERED_ACTION", inviteProperties);

        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        sentIntents.add(sentIntent);

        ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
        deliveredIntents.add(deliveredIntent);

        ArrayList<String> parts = smsManager.divideMessage(inviteProperties.getMessageBody());

        smsManager.sendMultipartTextMessage(
                inviteProperties.getReceiverNumberWithPlus(), null, parts, sentIntents,
                deliveredIntents);

    }

    private PendingIntent createSmsIntent(String action, InviteProperties props) {
        Bundle extras = new Bundle();
        // The properties travel as a Parcelable inside a nested Bundle stored under inviteBundle.
        extras.putParcelable("inviteProperties", props);
        Intent broadcastIntent = new Intent(action);
        // Addressed to this app, or Android 8+ keeps the broadcast from the manifest receiver.
        broadcastIntent.setPackage(AppContextHolder.getContext().getPackageName());
        broadcastIntent.putExtra("inviteBundle", extras);
        int requestCode = requestCodes.getAndIncrement();

        // FLAG_ONE_SHOT lets the intent fire once. The request code from requestCodes keeps it
        // from matching another invite's pending intent.
        PendingIntent emptyIntent = PendingIntent.getBroadcast(AppContextHolder.getContext(), requestCode, broadcastIntent,
                PendingIntent.FLAG_ONE_SHOT);
        return emptyIntent;
    }


    /**
     * Handles a queued retry. It stops at once if the receiver is already a cloud user. Otherwise
     * it sends the template for the stored attempt on a background thread and may chain the next
     * attempt.
     */
    public void retryInvite(final String json) {

        final InviteProperties retryProperties = JsonUtils.getGson().fromJson(json, InviteProperties.class);

        AnalyticsEvents.logDebugSendInvite(retryProperties.getReceiverId(), "retryInvite");

        if (UserUtils.isUserInCloud(retryProperties.getReceiverId()))
            return;

        int delay = random.nextInt(20);

        TaskRunner.runInBackground("doWork delayed execution by " + 1000 * delay, new Runnable() {
            @Override
            public void run() {
                InviteTemplateDetails inviteTemplateDetails = retryProperties.getInviteTemplateDetails();

                Timber.v("Invites: sms retry %s and attempt %s ",
                        retryProperties.getReceiverId(), retryProperties.getInviteAttempt());

                // The template is picked by the attempt number carried in the JSON, and the body
                // is rebuilt for each attempt instead of reusing the earlier text.
                String messageBody = InviteHelper.fillTemplate(
                                            inviteTemplateDetails.getTemplateForAttempt(retryProperties.getInviteAttempt()),
                                            retryProperties.getReceiverId(),
                                            retryProperties.getShortUrl(),
                                            retryProperties);

                retryProperties.setMessageBody(messageBody);
                retryProperties.setFormatVersion(inviteTemplateDetails.getFormatVersion());

                sendMultipartSms(retryProperties, getSmsManager(retryProperties));

                InviteHelper.trackInvite("Invite", retryProperties);

                scheduleNextRetry(retryProperties);

                AnalyticsEvents.trackAndFlush(retryProperties.getReceiverId());
            }
        });
    }

    /**
     * Example: with three templates, an invite at attempt 1 proposes 2 and may be retried. At
     * attempt 3 the proposal 4 exceeds the list size and nothing is queued, so one invite sends at
     * most as many messages as there are templates.
     */
    private void scheduleNextRetry(InviteProperties retryProperties) {

        int nexAttempt = retryProperties.getInviteAttempt() + 1;

        if (shouldRetry(retryProperties, nexAttempt)) {

            retryProperties.setInviteAttempt(nexAttempt);
            scheduleRetry(retryProperties);

        } else {
            Timber.v("Invites: Not scheduled for %s ", retryProperties.getReceiverId());
        }
    }

    /**
     * The cloud lookup runs before the other checks, so it happens on every call, group invites
     * included. A retry needs a non-group invite, a receiver found neither in the local cache nor
     * in the cloud, and an attempt number within the template count.
     */
    public boolean shouldRetry(InviteProperties retryProperties, int nexAttempt) {

        User user = UserUtils.fetchUserFromCloud(retryProperties.getReceiverId());

        return !retryProperties.isGroup() &&
                                !UserUtils.isUserCached(retryProperties.getReceiverId()) &&
                                nexAttempt <= retryProperties.getInviteTemplateDetails().getTemplate().size() &&
                                user == null;
    }
}
