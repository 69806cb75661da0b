package ai.pop.talk.callstate;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.kinesis.CallLogType;
import ai.pop.talk.kinesis.PhoneActivityLog;
import ai.pop.talk.model.CallState;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.RecentContactsSource;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.widget.missedcallwidget.MissedCallWidgetActivity;
import ai.pop.talk.widget.missedcallwidget.ReceiverMissedCallWidgetActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import io.reactivex.subjects.PublishSubject;

/**
 * Follows the phone's call state through the system's phone-state broadcast
 * (TelephonyManager.ACTION_PHONE_STATE_CHANGED, and the outgoing-call broadcast for the dialled
 * number, both registered in the manifest).
 * <ul>
 * <li>isInCall() is true while the phone rings or a call is up; StateStream emits every change
 * (the widgets close when it leaves IDLE).</li>
 * <li>The open conversation screen hears the call as a local "call_receiver" broadcast with a
 * CallState under "state" (an incoming call pauses playback).</li>
 * <li>When a call ends, the newest call-log entry decides what follows: a missed incoming call
 * from an address-book contact opens the reply widget (ReceiverMissedCallWidgetActivity), and an
 * outgoing call that was never answered (duration 0) opens the voice-message widget
 * (MissedCallWidgetActivity) for the callee. Each call-log entry triggers at most once.</li>
 * </ul>
 */
public class CallStateReceiver extends BroadcastReceiver {

    public enum PhoneState {
        IDLE, RINGING, OFFHOOK;

        static PhoneState fromExtra(String state) {
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                return IDLE;
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                return RINGING;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                return OFFHOOK;
            }
            return null;
        }
    }

    /** Every phone state change, as the broadcasts report it. */
    public static final PublishSubject<PhoneState> StateStream = PublishSubject.create();

    /** The local broadcast the conversation screen listens to, with a CallState under "state". */
    public static final String ACTION_CALL_STATE = "call_receiver";

    /** How long to wait for the phone to write the ended call into the call log. */
    private static final long CALL_LOG_WAIT_MS = 4000L;
    private static final long CALL_LOG_POLL_MS = 250L;

    private static volatile PhoneState lastState = PhoneState.IDLE;
    /** The current call began by ringing. */
    private static boolean incomingCall;
    private static String callNumber;
    private static String dialledNumber;
    private static long callStartMillis;

    public static boolean isInCall() {
        return lastState != PhoneState.IDLE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // Comes just before the outgoing call goes off hook.
            dialledNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        PhoneState state = PhoneState.fromExtra(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        if (state == null) {
            return;
        }
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        onStateChanged(context.getApplicationContext(), state, number);
    }

    private void onStateChanged(Context context, PhoneState state, String number) {
        PhoneState previous;
        synchronized (CallStateReceiver.class) {
            previous = lastState;
            if (state == previous) {
                // Newer Android versions send each change twice, once without the number.
                if (callNumber == null && !TextUtils.isEmpty(number)) {
                    callNumber = number;
                }
                return;
            }
            lastState = state;
        }
        timber.log.Timber.i("phone state %s -> %s", previous, state);
        AnalyticsEvents.logPhoneState(state.name());

        switch (state) {
            case RINGING:
                if (previous == PhoneState.IDLE) {
                    incomingCall = true;
                    callNumber = number;
                    callStartMillis = System.currentTimeMillis();
                    sendCallState(context, CallState.INCOMING_STARTED);
                }
                // Ringing during a call (call waiting) leaves the current call as it is.
                break;
            case OFFHOOK:
                if (previous == PhoneState.IDLE) {
                    incomingCall = false;
                    callNumber = dialledNumber;
                    callStartMillis = System.currentTimeMillis();
                    sendCallState(context, CallState.OUTGOING_STARTED);
                }
                break;
            case IDLE:
                dialledNumber = null;
                if (previous == PhoneState.RINGING) {
                    sendCallState(context, CallState.MISSED);
                    onCallEnded(CallState.MISSED);
                } else if (incomingCall) {
                    sendCallState(context, CallState.INCOMING_ENDED);
                } else {
                    sendCallState(context, CallState.OUTGOING_ENDED);
                    onCallEnded(CallState.OUTGOING_ENDED);
                }
                break;
        }
        StateStream.onNext(state);
    }

    private static void sendCallState(Context context, CallState callState) {
        Intent intent = new Intent(ACTION_CALL_STATE);
        intent.putExtra("state", callState);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The call log is written after the phone goes idle, so it is read off the main thread, with
     * the broadcast kept alive until then.
     */
    private void onCallEnded(CallState ended) {
        final String number = callNumber;
        final long startMillis = callStartMillis;
        final PendingResult pending = goAsync();
        TaskRunner.execute("missed call check", () -> {
            try {
                checkMissedCall(ended, number, startMillis);
            } catch (RuntimeException e) {
                timber.log.Timber.w(e, "missed call check failed");
            } finally {
                if (pending != null) {
                    pending.finish();
                }
            }
        });
    }

    private static void checkMissedCall(CallState ended, String number, long startMillis) {
        if (!UserUtils.isUserRegistered()) {
            return;
        }
        PhoneActivityLog entry = waitForCallLogEntry(startMillis);
        CallLogType type;
        if (entry != null) {
            boolean duplicate = UserUtils.isCallLogIdExisting(entry.getLogId());
            AnalyticsEvents.logPhoneCallLogChange(entry.getLogId(), entry.getType(), duplicate);
            if (duplicate) {
                return;
            }
            UserUtils.addCallLogId(entry.getLogId());
            if (!TextUtils.isEmpty(entry.getNumber())) {
                number = entry.getNumber();
            }
            type = entry.getType();
        } else {
            type = ended == CallState.MISSED ? CallLogType.MISSED : CallLogType.UNKNOWN;
        }

        boolean missedIncoming = ended == CallState.MISSED && type == CallLogType.MISSED;
        // Only the call log tells whether an outgoing call was answered.
        boolean unansweredOutgoing = ended == CallState.OUTGOING_ENDED && entry != null
                && type == CallLogType.OUTGOING && entry.getDuration() == 0;
        if ((!missedIncoming && !unansweredOutgoing) || TextUtils.isEmpty(number)) {
            return;
        }

        String userId = PhoneContactHelper.toUserId(number);
        if (TextUtils.isEmpty(userId) || userId.equals(UserUtils.getUserId())) {
            return;
        }
        // Null unless the number is in a conversation or the address book.
        Conversation conversation = PhoneContactHelper.getConversationByNumber(userId);
        AnalyticsEvents.logMissedCallTrigger(conversation != null, UserUtils.hasLocalUser(userId), type,
                UserUtils.getHashId(userId));
        if (conversation == null) {
            return;
        }

        // The widget activities build their card from AppGlobals.conversation.
        AppGlobals.conversation = conversation;
        if (missedIncoming) {
            ReceiverMissedCallWidgetActivity.launch();
        } else {
            MissedCallWidgetActivity.launch();
        }
    }

    /**
     * The newest call-log entry for a call that began at startMillis or later (a second of slack),
     * or null when none appears in time or the log can't be read.
     */
    private static PhoneActivityLog waitForCallLogEntry(long startMillis) {
        long deadline = System.currentTimeMillis() + CALL_LOG_WAIT_MS;
        while (true) {
            PhoneActivityLog entry = RecentContactsSource.getInstance().getLastCallLog();
            if (entry != null && entry.getDate() >= startMillis - 1000L) {
                return entry;
            }
            if (System.currentTimeMillis() >= deadline) {
                return null;
            }
            try {
                Thread.sleep(CALL_LOG_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
