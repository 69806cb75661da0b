/*
 * A WorkManager job that passes this work request's id and the string stored under "invite_data"
 * to the sendDelayed method of a new InviteScheduler.
 */
package ai.pop.talk.invites;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SmsInviteWorker extends Worker {
    public SmsInviteWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Data inputData = getInputData();
        // getString yields null when the key is absent, and that null is passed on unchanged.
        String invitePropertiesJson = inputData.getString("invite_data");
        InviteScheduler inviteScheduler = new InviteScheduler();
        inviteScheduler.sendDelayed(getId(), invitePropertiesJson);

        return Result.success();
    }
}
