/*
 * Drives one outgoing message's send countdown together with its media upload. The constructor
 * registers the message with PendingMessageTracker and starts the upload at once, so the upload
 * runs while the countdown animation plays and updates the sending label. If the animation ends
 * without being cancelled, the message is confirmed, and a background task waits for the upload
 * and then either sends the message or marks it failed. Cancelling instead drops the message from
 * the tracker, the database and local audio storage.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageProcessingStatus;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.MessageWorkflow;
import ai.pop.talk.utils.PendingMessageTracker;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Upload animation listener. Manages the updates in sending status views.
 */
public class UploadAnimationListener implements Animator.AnimatorListener,
    ValueAnimator.AnimatorUpdateListener {
    /**
     * Static and single-threaded, so uploads from all listeners run one at a time in the order
     * they were submitted.
     */
    private static ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    private final UploadingViewHolder holder;
    private final RecyclerView.Adapter adapter;
    private final Message message;
    private final boolean isAudio;
    private final SenderMessage senderMessage;
    private final Future<SenderMessage> uploadFuture;
    private boolean cancelled = false;

    /**
     * Instantiates a new upload animation listener.
     * @param holder for upload view
     * @param adapter adapter to update after the animation
     * @param message message attached with the animation
     * @param senderMessage {@link SenderMessage} instance corresponding to the message
     * @param isAudio whether attached message is audio message
     */
    public UploadAnimationListener(
            UploadingViewHolder holder,
            RecyclerView.Adapter adapter,
            Message message,
            SenderMessage senderMessage,
            boolean isAudio) {
        this.holder = holder;
        // The tag marks the progress view as busy until onAnimationEnd clears it.
        holder.progressView.setTag("uploading");
        this.adapter = adapter;
        this.message = message;
        this.isAudio = isAudio;
        this.senderMessage = senderMessage;
        PendingMessageTracker.getInstance().track(senderMessage);
        // checkUploadResult reads this upload's outcome later through the future.
        this.uploadFuture = uploadExecutor.submit(() -> uploadMedia(senderMessage));
    }

    /**
     * Returns the same SenderMessage; success is judged later from its state, not from this return
     * value.
     */
    private static SenderMessage uploadMedia(SenderMessage sMsg) throws Exception {
        MessageWorkflow.uploadAudioFile(sMsg);
        return sMsg;
    }

    /**
     * Buzzes for 200 ms, through VibrationEffect on API 26 and later and through the older
     * duration overload before that.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) com.appscope.prefs.AppContextHolder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        vibrate();
    }

    /**
     * If the animation was not cancelled, the message is sent.
     * @param animator {@link android.view.ViewPropertyAnimator animator}
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        timber.log.Timber.v("Message uploading animation ended");
        holder.progressView.setTag(null);
        if (!cancelled) {
            if (isAudio) {
                // Audio messages announce the send with a local "uploading_audio_message"
                // broadcast carrying the conversation id, and skip the UPLOADING row update.
                Intent intent = new Intent("uploading_audio_message");
                intent.putExtra("conversationId", senderMessage.getConversationId());
                android.support.v4.content.LocalBroadcastManager.getInstance(com.appscope.prefs.AppContextHolder.getContext()).sendBroadcast(intent);
                sendMessage();
            } else {
                // Other media are first shown as uploading in their row, at the holder's position
                // when the animation ends.
                markUploading(holder.getAdapterPosition());
            }
        }
    }

    private void markUploading(int position) {
        message.setMessageProcessingStatus(MessageProcessingStatus.UPLOADING);
        adapter.notifyItemChanged(position);
        sendMessage();
        timber.log.Timber.v("### uploading message");
    }

    /**
     * Confirms the message with the tracker, then hands the blocking wait to TaskRunner instead of
     * waiting here.
     */
    private void sendMessage() {
        PendingMessageTracker.getInstance().confirm(senderMessage);
        timber.log.Timber.i("AnimationListener - Sending message : %s", senderMessage.getMessageId());
        TaskRunner.execute("", this::checkUploadResult);
    }

    /**
     * An upload exception or an interruption is only logged. The message's state alone decides the
     * outcome: MEDIA_FILES_UPLOADED sends it, and anything else marks it FAILED and broadcasts
     * that status.
     */
    private void checkUploadResult() {
        try {
            // Wait for the media upload to finish.
            uploadFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            timber.log.Timber.w(e);
        }
        if (senderMessage.getState() == SenderMessageState.MEDIA_FILES_UPLOADED) {
            MessageHelper.sendMessage(senderMessage);
        } else {
            senderMessage.setMessageProcessingStatus(MessageProcessingStatus.FAILED);
            TalkUtils.sendStatusBroadcast(senderMessage);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Set first, so the onAnimationEnd that follows a cancel sends nothing.
        cancelled = true;
        PendingMessageTracker.getInstance().cancel(senderMessage);
        removeMessage(senderMessage);
        timber.log.Timber.i("in cancel : %s",animator.isRunning());
    }

    /**
     * Receives the SenderMessage as a Message. A failure deleting the downloaded file is only
     * logged and does not undo the database delete.
     */
    private void removeMessage(Message message) {
        PopDatabaseHelper.getInstance().deleteMessage(message);
        try {
            AudioFileManager.getInstance().deleteDownload(message);
        } catch (Exception e) {
            timber.log.Timber.e(e.getMessage());
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator variableAnimator) {
        // The animator must yield Integer values, as ValueAnimator.ofInt does, or this cast fails.
        // A value of 1 uses the singular label, and any other value is formatted into the plural
        // one.
        final Integer value = (Integer) variableAnimator.getAnimatedValue();
        holder.sendingStatus.setText(value == 1
                ? ResourceUtils.getFormattedString(R.string.message_sending_status_one_label)
                : ResourceUtils.getFormattedString(R.string.message_sending_status_label, value));
        holder.sendingStatus.invalidate();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {}
}
