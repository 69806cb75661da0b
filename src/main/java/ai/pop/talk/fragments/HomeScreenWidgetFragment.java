/*
 * Home screen widget for one conversation that picks its layout by audio mode. Handset (private)
 * mode shows the private layout and its own photo container. Speaker (public) mode shows the
 * public layout with its own record button and timer, plus a prompt view whose play, next and
 * previous callbacks drive the recording controller. showMessages stores counts from the unheard
 * and pending lists, refreshes the title, sender, timestamp and gifs through updateWidgetViews,
 * and places a PhotosFragment in the photo container when messages are pending. showSending hides
 * the widget while a send is in progress; updateRemainingCount and showIdleState refresh counts
 * during playback and restore the idle view once nothing is unheard.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.ui.PublicModeUnheardPromptView;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.utils.TalkUtils;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import logging.core.Logger2;

import org.apache.commons.collections4.CollectionUtils;

import java.util.List;

/**
 *  Widget fragment shown for a conversation on the home screen
 */

public class HomeScreenWidgetFragment extends BaseWidgetFragment {

    private RelativeLayout widgetLayout;
    /**
     * Obtained in onAttach from the same provider as the base recordingController; the methods
     * below call it rather than the base field.
     */
    private RecordingController controller;
    private PublicModeUnheardPromptView publicPromptView;
    /**
     * Copied from the unheard count in showMessages and passed to the prompt view as its total.
     */
    private int totalAudioItems;
    /**
     * Pending and unheard counts from the last showMessages, reused by later count updates and by
     * showPhotoMessages.
     */
    private int pendingMessageCount;
    private int unheardMessageCount;

    /**
     * Stores the conversation under the "conversation" key that BaseWidgetFragment.onCreate reads.
     */
    public static HomeScreenWidgetFragment newInstance(Conversation conversation) {
        HomeScreenWidgetFragment f = new HomeScreenWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable("conversation", conversation);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        controller = ((ControllerProvider) getActivity()).getRecordingController();
    }

    @Override
    protected void initViews() {
        // The base lookups run first; in public mode the record button and timer are then rebound
        // from the public layout, replacing the base bindings and listener target. Both layouts
        // are hidden first and only the one for the current mode is shown again. In public mode
        // the layout is not made visible here: that happens in showPhotoMessages or showIdleState.
        super.initViews();
        (rootView.findViewById(R.id.popWidgetPublicLayout)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.popWidgetPrivateLayout)).setVisibility(View.GONE);
        if (TalkUtils.isHandsetAudioMode()){
            widgetLayout = rootView.findViewById(R.id.popWidgetPrivateLayout);
            widgetLayout.setVisibility(View.VISIBLE);
            photoContainer = widgetLayout.findViewById(R.id.photoMessagesContainer);
        } else {
            widgetLayout = rootView.findViewById(R.id.popWidgetPublicLayout);
            photoContainer = rootView.findViewById(R.id.publicModePhotoContainer);
            recordButton = widgetLayout.findViewById(R.id.recordingBtn);
            recordButton.setOnClickListener(recordClickListener);
            timerText = widgetLayout.findViewById(R.id.timerTxt);
            // Update Prompt view
            publicPromptView = rootView.findViewById(R.id.promptView);
            // Play/pause calls this class's startRecording, next calls clearQueue and previous
            // calls markListened.
            publicPromptView.setSpeakerModeUnheardPromptListener(new PublicModeUnheardPromptView.SpeakerPromptListener() {
                @Override
                public void onPlayPauseRequested() {
                    startRecording();
                }

                @Override
                public void onNextRequested() {
                    controller.clearQueue();
                }

                @Override
                public void onPreviousRequested() {
                    controller.markListened();
                }
            });

        }
    }

    @Override
    public synchronized void showMessages(List<Message> unheardMessages, List<Message> pendingMessages) {
        final Conversation conversation = getConversation();
        conversation.setHeardMessageContext("homeScreenWidget");
        pendingMessageCount = pendingMessages.size();
        unheardMessageCount = unheardMessages.size();
        Message latestMessage = CollectionUtils.isNotEmpty(unheardMessages) ?
                unheardMessages.get(0) : null;
        // This is set before updateWidgetViews, so the prompt count passed inside that call comes
        // from this showMessages.
        totalAudioItems = unheardMessageCount;
        updateWidgetViews(unheardMessageCount, pendingMessageCount, conversation, latestMessage);

        if (!TalkUtils.isHandsetAudioMode()) {
            // publicPromptView is non-null only in public mode, which this guard matches; the
            // prompt is shown only when there are unheard items.
            publicPromptView.setVisibility(totalAudioItems > 0 ? View.VISIBLE : View.GONE);
        }

        if (CollectionUtils.isNotEmpty(pendingMessages)) {
            // The container is shown here even when showPhotoMessages skips the transaction
            // because the fragment is not started.
            photoContainer.setVisibility(View.VISIBLE);
            showPhotoMessages(pendingMessages);
        }
    }

    /**
     * The transaction is committed only while attached and at least STARTED, because committing
     * after state is saved throws IllegalStateException. It hides the timestamp and the top listen
     * gif and shows the bottom gif. In public mode with nothing unheard it also reveals the widget
     * layout. It then replaces the mode's container with a PhotosFragment tagged by its class
     * name, without adding it to the back stack.
     */
    private void showPhotoMessages(final List<Message> pendingMessages) {
        if (getActivity() != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            bottomGifView.setVisibility(View.VISIBLE);
            timeStampText.setVisibility(View.GONE);
            photoContainer.setVisibility(View.VISIBLE);
            listenGifView.setVisibility(View.GONE);
            if (unheardMessageCount == 0 && !TalkUtils.isHandsetAudioMode()) {
                widgetLayout.setVisibility(View.VISIBLE);
            }
            getChildFragmentManager().beginTransaction()
                    .replace(TalkUtils.isHandsetAudioMode() ? R.id.photoMessagesContainer
                                    : R.id.publicModePhotoContainer,
                            PhotosFragment.newInstance(pendingMessages, getConversation().getConversationId()),
                            PhotosFragment.class.getName()).disallowAddToBackStack().commit();
        }
    }

    /**
     * Separate from the base private method of the same name. It sends the prompt the inverse of
     * isPaused, read before acting. It then resumes if paused, skips to the next item if items are
     * queued, and otherwise plays the first one. Any exception is logged, not rethrown.
     */
    private void startRecording() {
        try {
            publicPromptView.updatePlayingState(!controller.isPaused());
            if (controller.isPaused()) {
                controller.resume();
            } else if (controller.hasQueuedItems()) {
                controller.skipToNext();
            } else {
                controller.playFirst();
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    /**
     * True only after initViews has run in public mode, so the callers use it as the public-mode
     * check.
     */
    private boolean hasPromptView() {
        return publicPromptView != null;
    }

    // Updates Widget Views when a new message is displayed
    private void updateWidgetViews(int unheardCount, int pendingCount,
                                   Conversation conversation, Message latestMessage) {
        // With unheard messages, the title counts unheard plus pending and uses the singular
        // string only when that total is 1; the timestamp is hidden if anything is pending. With
        // none unheard, the title uses the pending count, or just the conversation name when that
        // count is 0. For example, 0 unheard and 1 pending gives the singular title with 1, shows
        // the From line, hides the timestamp and loads the record gifs. Public mode with 0 pending
        // goes to showIdleState instead.
        Logger2.verbose("updateViewsInHomeScreenWidget");
        int unheardTitle = R.string.unheard_message_count_title;

        if (unheardCount > 0) {
            UiUtils.loadGif(bottomGifView, R.drawable.listen_gif);
            if (latestMessage != null) {
                String messageTime = latestMessage.getMessageTime();
                String formattedTime = TimeFormatter.formatTime(messageTime, true);
                timeStampText.setText(formattedTime);
            }
            int totalCount = unheardCount + pendingCount;
            unheardCountText.setText(ResourceUtils.getFormattedString(totalCount == 1 ? unheardTitle :
                    R.string.unheard_messages_count_title, totalCount));
            contactNameText.setText(ResourceUtils.getFormattedString(R.string.from, conversation.isGroup() ? conversation.getName()
                    : conversation.getName().split(" ")[0]));
            contactNameText.setVisibility(View.VISIBLE);
            timeStampText.setVisibility(pendingCount > 0 ? View.GONE : View.VISIBLE);
            if (hasPromptView()) {
                publicPromptView.setTotalAudioItemsCount(totalAudioItems);
            }
        } else {
            if (pendingCount > 0) {
                unheardCountText.setText(ResourceUtils.getFormattedString(pendingCount == 1 ? unheardTitle :
                        R.string.unheard_messages_count_title, pendingCount));
                contactNameText.setText(ResourceUtils.getFormattedString(R.string.from, conversation.isGroup() ? conversation.getName()
                        : conversation.getName().split(" ")[0]));
                contactNameText.setVisibility(View.VISIBLE);
            } else {
                unheardCountText.setText(conversation.getName());
                contactNameText.setVisibility(View.GONE);
            }
            timeStampText.setVisibility(View.GONE);
            if (hasPromptView() && pendingCount == 0) {
                showIdleState(conversation);
            } else {
                UiUtils.loadGif(bottomGifView, R.drawable.record_gif);
                UiUtils.loadGif(listenGifView, R.drawable.record_gif);
                subtitleText.setText(ResourceUtils.getFormattedString(R.string.to_respond_to_your_message));
            }
        }
    }

    @Override
    public void showSending(SenderMessage senderMessage, Conversation conversation) {
        // The context is set before super.showSending so the SenderMessage wrapper built there
        // copies it.
        senderMessage.setMessageContext(
                MessageContext.HOME_SCREEN_WIDGET);
        super.showSending(senderMessage, conversation);
        // Hides the widget, the prompt and the photo container so only the send-progress views
        // remain, then passes the fragment manager to EnlargedPhotoFragment.remove.
        widgetLayout.setVisibility(View.GONE);
        if (hasPromptView()) {
            publicPromptView.setVisibility(View.GONE);
        }
        if (photoContainer != null) {
            photoContainer.setVisibility(View.GONE);
            EnlargedPhotoFragment.remove(getFragmentManager());
        }
    }

    @Override
    public void updateRemainingCount(int remaining, Conversation conversation, Message latestMessage) {
        // In public mode latestMessage must be non-null, since its time is read directly. The
        // prompt total is reset to the value stored by the last showMessages. Private mode
        // recomputes the views from the controller's unheard count.
        if (hasPromptView()) { // Public phone mode
            String messageTime = latestMessage.getMessageTime();
            String formattedTime = TimeFormatter.formatTime(messageTime, true);
            timeStampText.setText(formattedTime);
            refreshUnheardCount(remaining, conversation, latestMessage);
            publicPromptView.setTotalAudioItemsCount(totalAudioItems);
        } else { // Private handset mode
            updateWidgetViews(controller.getUnheardCount(), pendingMessageCount, conversation, latestMessage);
        }
    }

    // Refreshes the widget views and the prompt view for the remaining count
    private void refreshUnheardCount(int remaining, Conversation conversation, Message latestMessage) {
       // The widget views use the controller's unheard count, while the prompt status and
       // navigation use the remaining argument.
       updateWidgetViews(controller.getUnheardCount(), pendingMessageCount, conversation, latestMessage);
        publicPromptView.updateStatusText(remaining);
        publicPromptView.updateNavigation(remaining);
    }

    @Override
    public void showIdleState(Conversation conversation) {
        // Acts only when the controller reports nothing unheard and is not paused; otherwise the
        // views are left as they are. It dereferences publicPromptView, so it relies on public
        // mode.
        if (controller.getUnheardCount() == 0 && !controller.isPaused()) {
            if (photoContainer != null && photoContainer.getVisibility() == View.VISIBLE) {
                photoContainer.setVisibility(View.GONE);
            }
            widgetLayout.setVisibility(View.VISIBLE);
            publicPromptView.setVisibility(View.GONE);
            unheardCountText.setText(conversation.isGroup() ? conversation.getName()
                    : conversation.getName().split(" ")[0]);
            contactNameText.setVisibility(View.GONE);
            timeStampText.setVisibility(View.GONE);
        }
    }
}
