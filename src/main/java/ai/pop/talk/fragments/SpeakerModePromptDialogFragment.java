/*
 * Dialog that prompts the user to listen to unheard messages on the speaker. It shows the sender,
 * profile image and unheard count, and relays the prompt view's play/pause, next and previous
 * requests to an UnheardMessagePlayer. Both player objects come from the parent fragment when that
 * parent is a ConversationFragment. The arguments carry the conversation id and the starting
 * unheard count. UI refreshes are posted to the UI thread through TaskRunner, and callers push
 * later counts through updateUnheardCount.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.playback.PlaybackController;
import ai.pop.talk.playback2.UnheardMessagePlayer;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.ui.PublicModeUnheardPromptView;
import ai.pop.talk.utils.ResourceUtils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import logging.core.Logger2;

/**
 * Dialog fragment to prompt to get into listen/speaker mode for public phone
 */

public class SpeakerModePromptDialogFragment extends DialogFragment
        implements PublicModeUnheardPromptView.SpeakerPromptListener {

    private TextView contactNameView;
    private ImageView profileImageView;
    private UnheardMessagePlayer speakerModeController;
    private PlaybackController playerController;
    private TextView unheardCountView;
    private PublicModeUnheardPromptView promptView;

    /**
     * The keys written here are the ones onCreateView reads back.
     */
    public static SpeakerModePromptDialogFragment newInstance
            (String conversationId, int unheardCount) {
        Bundle args = new Bundle();
        args.putString("conversationId", conversationId);
        args.putInt("unheardMessagesCount", unheardCount);
        SpeakerModePromptDialogFragment f2 = new SpeakerModePromptDialogFragment();
        f2.setArguments(args);
        return f2;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so all state
     * travels in the arguments.
     */
    public SpeakerModePromptDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The dialog is configured before inflating: it has no title, and taps outside it do not
        // cancel it.
        final Dialog dialog = getDialog();
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.speakermode_prompt_view, container, false);
        contactNameView = view.findViewById(R.id.contactName);
        unheardCountView = view.findViewById(R.id.unheardCount);
        profileImageView = view.findViewById(R.id.profileImage);
        view.findViewById(R.id.btnClose).setOnClickListener(this::onCloseClicked);

        // A transparent window background lets the layout's own background show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The minimum width is 80% of the activity's visible frame; a 1080 px wide frame gives 864
        // px.
        Rect displayRectangle = new Rect();
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            view.setMinimumWidth((int) (displayRectangle.width() * .8f));
        }

        Fragment parentFragment = getParentFragment();
        Logger2.debug("@@@@ parentFragment %s ", parentFragment);
        // Both controllers are set only when the parent is a ConversationFragment; the handlers
        // below call them directly.
        if (parentFragment instanceof ConversationFragment) {
            ConversationFragment conversationFragment = (ConversationFragment) parentFragment;
            playerController = conversationFragment.getPlaybackController();
            speakerModeController = conversationFragment.getAudioPlayer();
        }

        Bundle args = getArguments();
        // The prompt view is bound and the UI filled only when arguments are present.
        if (args != null) {
            int unheardCount = args.getInt("unheardMessagesCount");
            promptView = view.findViewById(R.id.promptView);
            promptView.setSpeakerModeUnheardPromptListener(this);
            updatePlayerUi(unheardCount, args.getString("conversationId"));
        }
        return view;
    }

    /**
     * Stops all playback before dismissing.
     */
    private void onCloseClicked(View v) {
        playerController.stopAll();
        dismiss();
    }

    /**
     * Posts the refresh to the UI thread, so callers on other threads can use it.
     */
    public void updatePlayerUi(int unheardCount, String conversationId) {
        Logger2.info("@@ update player ui %s ", unheardCount);
        TaskRunner.runOnUiThread("updatePlayerUI", () -> refreshPlayerUi(unheardCount, conversationId));
    }

    /**
     * The argument count sets the prompt total, but the label shows the playback controller's
     * current unheard count.
     */
    private void refreshPlayerUi(int unheardCount, String conversationId) {
        promptView.setTotalAudioItemsCount(unheardCount);
        setUnheardCountText(playerController.getUnheardCount());
        bindConversation(conversationId);
    }

    /**
     * Looks the conversation up in ConversationCache by id. It shows "From" with the group name or
     * the contact's first word, then loads the profile image.
     */
    public void bindConversation(String conversationId) {
        Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
        contactNameView.setText(
                ResourceUtils.getFormattedString(R.string.from, conversation.isGroup()
                        ? conversation.getName() : conversation.getName().split(" ")[0]));
        ProfileImageLoader.getInstance().loadProfileImage(profileImageView,
                conversation.getImageUrl(), conversation.isGroup(), conversation.getName(),
                CircleImageView.Size.SMALL.getSizeDp(), true);
    }

    @Override
    public void onPlayPauseRequested() {
        // The prompt receives the inverse of isPlaying(), read before anything changes. When not
        // playing, a paused item is continued (UnheardMessagePlayer.clearQueue resumes it), and
        // otherwise the unheard queue starts over from the first message.
        promptView.updatePlayingState(!speakerModeController.isPlaying());
        if (speakerModeController.isPlaying()) {
            speakerModeController.pause();
        } else if (speakerModeController.hasQueuedItems()) {
            speakerModeController.clearQueue();
        } else {
            playerController.stopQueue();
        }
    }

    @Override
    public void onNextRequested() {
        speakerModeController.skipForward();
    }

    @Override
    public void onPreviousRequested() {
        speakerModeController.skipBackward();
    }

    /**
     * The label follows the controller's count, while the prompt status and navigation follow
     * remaining.
     */
    public void updateUnheardCount(int remaining) {
        setUnheardCountText(playerController.getUnheardCount());
        promptView.updateStatusText(remaining);
        promptView.updateNavigation(remaining);
    }

    /**
     * Uses the singular string only for exactly 1; 0 and 2 both take the plural.
     */
    private void setUnheardCountText(int unheardCount) {
        int stringId = unheardCount == 1 ? R.string.unheard_message_count_title
                : R.string.unheard_messages_count_title;
        unheardCountView.setText(ResourceUtils.getFormattedString(stringId, unheardCount));
    }

    @Override
    public int getTheme() {
        return R.style.CustomDialog;
    }
}
