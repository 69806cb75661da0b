package ai.pop.talk.invites;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.utils.InviteHelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import timber.log.Timber;

/**
 * Hears how a local invite went. InviteScheduler sends a queued invite SMS with SMS_SENT_ACTION and
 * SMS_DELIVERED_ACTION pending intents; InviteSender sends an invite MMS with MMS_SENT_ACTION. Each
 * broadcast carries the invite under "inviteBundle" -> "inviteProperties" (the Parcel leaves out
 * the templates, the retry info and the sender message); the MMS one also names its PDU file under
 * "file_path".
 * A sent invite is logged as "InviteSentSuccessfully"; a failed send goes to
 * InviteSender.markInviteFailed with the result code's label as the reason, which logs "Invite
 * Failed" and forwards the invite to the cloud. The follow-up attempt is not scheduled here:
 * InviteScheduler schedules it when it sends, whatever the result.
 */
public class InviteResultReceiver extends BroadcastReceiver {

    public static final String SMS_SENT_ACTION = "ai.pop.talk.SMS_SENT_ACTION";
    public static final String SMS_DELIVERED_ACTION = "ai.pop.talk.SMS_DELIVERED_ACTION";
    public static final String MMS_SENT_ACTION = "ai.pop.talk.MMS_SENT_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final int resultCode = getResultCode();

        // The PDU file was only needed for the send, whatever its result.
        if (MMS_SENT_ACTION.equals(action)) {
            deletePdu(intent.getStringExtra("file_path"));
        }

        final InviteProperties properties = readInvite(intent);
        if (properties == null) {
            Timber.w("Invite result %s without invite properties, result %s", action, resultCode);
            return;
        }

        if (SMS_DELIVERED_ACTION.equals(action)) {
            Timber.i("Invite SMS delivery report for %s: %s", properties.getReceiverNumberHashedId(),
                    InviteHelper.getSmsErrorMessage(resultCode));
            return;
        }

        if (!SMS_SENT_ACTION.equals(action) && !MMS_SENT_ACTION.equals(action)) {
            return;
        }

        // The analytics event and the cloud forward may use the network, so they run off the main
        // thread while the broadcast is kept alive.
        final PendingResult pendingResult = goAsync();
        TaskRunner.execute("invite result " + action, () -> {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    InviteHelper.trackInvite("InviteSentSuccessfully", properties);
                } else {
                    InviteSender.getInstance().markInviteFailed(
                            InviteHelper.getSmsErrorMessage(resultCode),
                            properties.getMessageBody(),
                            properties);
                }
            } finally {
                pendingResult.finish();
            }
        });
    }

    private static InviteProperties readInvite(Intent intent) {
        Bundle inviteBundle = intent.getBundleExtra("inviteBundle");
        if (inviteBundle == null) {
            return null;
        }
        inviteBundle.setClassLoader(InviteProperties.class.getClassLoader());
        return inviteBundle.getParcelable("inviteProperties");
    }

    private static void deletePdu(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File pdu = new File(filePath);
        if (pdu.exists() && !pdu.delete()) {
            Timber.w("Could not delete MMS file %s", filePath);
        }
    }
}
