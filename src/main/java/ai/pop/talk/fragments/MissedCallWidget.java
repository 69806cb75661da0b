/*
 * Shows a missed-call card that, once its widget is hidden, becomes a prompt to record a reply to
 * the caller. It builds on BaseWidgetFragment and fills that class's shared views (rootView,
 * recordButton, timerText, text and gif views) and its recordingController. onAttach logs
 * analytics and takes the controller from the host activity, and initViews shows either the
 * private (handset) or the public (speaker) layout. onWidgetHidden rewrites the header and
 * subtitle for the missed call. showSending tags outgoing messages with MISSED_CALL_WIDGET and
 * hides the layout.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.utils.UserUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MissedCallWidget extends BaseWidgetFragment {

    /**
     * The layout initViews shows for the audio mode: private (handset) or public (speaker).
     */
    private RelativeLayout widgetLayout;

    /**
     * The conversation goes into the arguments under "conversation"; both onAttach and
     * startRecording read it back from there, so instances must come from this factory.
     */
    public static MissedCallWidget newInstance(Parcelable conversation) {
        MissedCallWidget fragment = new MissedCallWidget();
        Bundle b = new Bundle();
        b.putParcelable("conversation", conversation);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Conversation conversation = getArguments().getParcelable("conversation");
        // Analytics receives the hashed id of the other participant together with the current
        // session token.
        AnalyticsEvents.logMissedCallWidgetShown(UserUtils.getHashId(TalkUtils.getOtherParticipantId(conversation)),
                AppGlobals.sessionToken);
        // The cast makes it a precondition that the host activity implements ControllerProvider;
        // any other activity fails with a ClassCastException at attach time.
        recordingController = ((BaseWidgetFragment.ControllerProvider) getActivity()).getRecordingController();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Both layouts are hidden first, so exactly one of them is visible after the branch below.
        rootView.findViewById(R.id.popWidgetPublicLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.popWidgetPrivateLayout).setVisibility(View.GONE);
        if (TalkUtils.isHandsetAudioMode()) {
            widgetLayout = (RelativeLayout) rootView.findViewById(R.id.popWidgetPrivateLayout);
            widgetLayout.setVisibility(View.VISIBLE);
            // In private mode only the photo container is bound; the record button and timer are
            // not wired from this layout.
            photoContainer = (FrameLayout) widgetLayout.findViewById(R.id.photoMessagesContainer);
        } else {
            widgetLayout = (RelativeLayout) rootView.findViewById(R.id.popWidgetPublicLayout);
            recordButton = (ImageButton) widgetLayout.findViewById(R.id.recordingBtn);
            // In public mode the record button uses the base class's recordClickListener, and the
            // status line asks the user to tap to record.
            recordButton.setOnClickListener(recordClickListener);
            timerText = (TextView) widgetLayout.findViewById(R.id.timerTxt);

            widgetLayout.setVisibility(View.VISIBLE);
            recordingStatusText.setText(ResourceUtils.getFormattedString(R.string.tap_to_record_message));
        }
    }

    @Override
    public void onWidgetHidden() {
        // startRecording only restyles the views for the missed-call state; it does not call
        // recordingController.
        startRecording();
    }

    @Override
    public void showSending(SenderMessage message, Conversation conversation) {
        // The context is set before calling super, so the base class sends the message already
        // tagged; the layout is hidden afterwards.
        message.setMessageContext(MessageContext.MISSED_CALL_WIDGET);
        super.showSending(message, conversation);
        widgetLayout.setVisibility(View.GONE);
    }

    private void startRecording() {
        LinearLayout headerLayout = (LinearLayout) rootView.findViewById(R.id.header_title_layout);
        // The header is placed to the right of the profile image at full width. setMargins takes
        // pixels, so these margins are 6, 15, 5 and 0 px.
        RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mParam.addRule(RelativeLayout.RIGHT_OF, R.id.profileImageLayout);
        mParam.setMargins(6, 15, 5, 0);
        headerLayout.setLayoutParams(mParam);

        Conversation conversation = getArguments().getParcelable("conversation");
        unheardCountText.setText(R.string.missed_call_label);
        unheardCountText.setGravity(Gravity.START);
        String otherParticipantName = conversation.getName();
        contactNameText.setText(ResourceUtils.getFormattedString(R.string.missed_call_subtitle,
                otherParticipantName.split(" ")[0]));
        contactNameText.setGravity(Gravity.START);

        // Speaker mode delegates to bindPublicMode; handset mode only swaps in the record
        // animation and sets the hint subtitle.
        if (!TalkUtils.isHandsetAudioMode()) {
            bindPublicMode(conversation);
        } else {
            UiUtils.setResourceImage(listenGifView, R.drawable.record_gif);
            subtitleText.setText(ResourceUtils.getFormattedString(R.string.missed_call_hint));
        }
    }

    /**
     * Public (speaker) mode: the card is a record button addressed to the callee. Nothing waits to
     * be heard here, so the unheard-message prompt and the timestamp stay hidden, and the
     * animations invite a recording.
     */
    private void bindPublicMode(Conversation conversation) {
        widgetLayout.setVisibility(View.VISIBLE);
        View promptView = rootView.findViewById(R.id.promptView);
        if (promptView != null) {
            promptView.setVisibility(View.GONE);
        }
        timeStampText.setVisibility(View.GONE);
        UiUtils.setResourceImage(listenGifView, R.drawable.record_gif);
        UiUtils.loadGif(bottomGifView, R.drawable.record_gif);
        // As in startRecording, the callee is addressed by the first space-separated word of the
        // conversation name.
        subtitleText.setText(ResourceUtils.getFormattedString(R.string.missed_call_widget_message_to,
                conversation.getName().split(" ")[0]));
    }
}
