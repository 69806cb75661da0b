/*
 * Shows a missed-call card that lets the user answer with an SMS, either a canned reply from a
 * string-array resource or typed text, or call the person back. populateWidget swaps the base card
 * for the reply layout and wires the reply list, edit box and callback button. Every SMS reply
 * goes through sendResponse, which hides the audio card, logs analytics, hands the text to
 * SmsSender and closes the activity two seconds later. The callback path checks CALL_PHONE,
 * requests it if missing and retries from onRequestPermissionsResult. showSendingState creates the
 * header fields that showSending later reuses, so it must run first.
 */
package ai.pop.talk.widget.missedcallwidget;

import ai.pop.talk.R;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.fragments.BaseWidgetFragment;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.permissions.PermissionUtils;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.widget.smswidget.SmsSender;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import logging.core.Logger2;

import java.util.UUID;

public class MissedCallWidgetFragment extends BaseWidgetFragment {

    private final int responseLimit = 100;

    /**
     * Set in onAttach by casting the host, so this fragment must be hosted by
     * ReceiverMissedCallWidgetActivity or the cast throws; it also serves as the context for
     * views, SmsSender and the call intent.
     */
    private ReceiverMissedCallWidgetActivity activity;

    /**
     * Found in populateWidget; showSendingState hides it, so populateWidget must already have run.
     */
    private LinearLayout widgetLayout;

    /**
     * The pop card's layout for the audio mode (private or public), hidden once a reply is sent.
     */
    private RelativeLayout popWidgetLayout;

    protected RelativeLayout sendLayout;

    private LinearLayout headerLayout;

    private RelativeLayout.LayoutParams headerParams;

    /**
     * Set in populateWidget and reused by showSendingState for the "message to" header text.
     */
    private String contactName;

    protected EditText messageEditBox;

    /**
     * The conversation travels in the fragment arguments under the "conversation" key.
     */
    public static MissedCallWidgetFragment newInstance(Parcelable conversation) {
        MissedCallWidgetFragment popWidget = new MissedCallWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable("conversation", conversation);
        popWidget.setArguments(args);
        return popWidget;
    }

    @Override
    public void onWidgetHidden() {
        // Skips the rebuild with no host or a finishing one, since populateWidget needs the
        // activity for the layout manager and divider.
        if (activity == null || activity.isFinishing()) return;
        populateWidget();
    }

    private void populateWidget() {
        Conversation conversation = getConversation();
        // Groups keep the full name; a person keeps only the text before the first space, so "Ann
        // Lee" shows as "Ann".
        contactName = conversation.isGroup() ? conversation.getName() : conversation.getName().split(" ")[0];
        // Hides the base card content and shows the reply layout in its place.
        parentWidgetLayout.setVisibility(View.GONE);
        widgetLayout = rootView.findViewById(R.id.receiverMissedCallWidget);
        widgetLayout.setVisibility(View.VISIBLE);
        TextView userName = widgetLayout.findViewById(R.id.contact_name);
        userName.setText(contactName);

        RecyclerView respondTypesRecyclerView = widgetLayout.findViewById(R.id.respondTypesRecyclerView);
        respondTypesRecyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        respondTypesRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ResourceUtils.getDrawable(R.drawable.divider));
        respondTypesRecyclerView.addItemDecoration(dividerItemDecoration);

        // Each entry is both the row label and the exact SMS text that is sent.
        final String[] respondTypes = ResourceUtils.getStringArray(R.array.MissedCallWidgetRespondTypes);

        // Tapping row 2 calls sendTemplateResponse with position 2, which sends respondTypes[2]
        // and logs that same string as the template name.
        ResponseTypeAdapter adapter = new ResponseTypeAdapter(respondTypes, (int position) -> {
            sendTemplateResponse(respondTypes, conversation, position);
        });

        respondTypesRecyclerView.setAdapter(adapter);
        messageEditBox = widgetLayout.findViewById(R.id.missed_call_response_edit_box);
        sendLayout = widgetLayout.findViewById(R.id.send_text_message_layout);
        // Starts disabled because the edit box starts empty.
        setSendEnabled(false);
        messageEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled exactly while the box holds at least one character.
                if (s.length() == 0) {
                    setSendEnabled(false);
                } else {
                    setSendEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // sendCustomResponse checks for empty text again and shows a toast instead of sending.
        sendLayout.setOnClickListener(v -> {
            sendCustomResponse(conversation, v);
        });

        TextView callbackText = widgetLayout.findViewById(R.id.callback_view);
        callbackText.setOnClickListener(v -> onCallbackClicked(conversation, v));

    }

    private void sendTemplateResponse(String[] respondTypes, Conversation conversation, int position) {
        final String selected = respondTypes[position];
        showSendingState();
        sendResponse(selected, conversation, UUID.randomUUID().toString(), selected);
    }

    private void sendCustomResponse(Conversation conversation, View v) {
        final String message = messageEditBox.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            // Disabled right away so a second tap cannot send the same text twice.
            sendLayout.setEnabled(false);
            UiUtils.hideKeyboard(getActivity(), messageEditBox);
            showSendingState();
            // Each send gets a fresh random UUID as its local id, and typed replies are logged
            // under the fixed name "customText".
            sendResponse(message, conversation, UUID.randomUUID().toString(), "customText");
        } else {
            Toast.makeText(getActivity(), R.string.hint_empty_text, Toast.LENGTH_SHORT).show();
        }
    }

    private void onCallbackClicked(Conversation conversation, View v) {
        // Logs the "callback" choice with the hashed receiver id, then startRecording places the
        // call.
        AnalyticsEvents.logMissedCallWidgetResponse("callback", UserUtils.getHashId(conversation.getReceiver().getUserId()));
        startRecording();
    }

    private void sendResponse(String resp, Conversation conversation, String localId, String templateName) {
        // The audio card is hidden before the sent state is shown.
        popWidgetLayout.setVisibility(View.GONE);
        showSent();
        String otherId = TalkUtils.getOtherParticipantId(conversation);
        AnalyticsEvents.logMissedCallWidgetResponse(templateName, UserUtils.getHashId(otherId));
        // The message is tagged as a missed-call quick response; the SMS result callback does
        // nothing.
        new SmsSender(activity, localId, otherId, resp, MessageContext.SMS_QUICK_RESPONSE_MISSED_CALL, MissedCallWidgetFragment::onSmsDismissed).send();
        // Finishing after 2000 ms leaves the sent state on screen briefly before the widget
        // closes.
        TaskRunner.runDelayed("dismiss widget", activity::finish, 2000L);
    }

    // Nothing to do once the SMS sender reports back
    private static void onSmsDismissed(boolean isAutoDismissed) {
    }

    /**
     * Makes the base card visible again without the photo or reply layout, and shows a centred
     * "message to" header; the contact name is hidden but keeps its space.
     */
    private void showSendingState() {
        parentWidgetLayout.setVisibility(View.VISIBLE);
        profileImage.setVisibility(View.GONE);
        widgetLayout.setVisibility(View.GONE);
        contactNameText.setVisibility(View.INVISIBLE);
        dividerTop.setVisibility(View.GONE);
        unheardCountText.setText(ResourceUtils.getFormattedString(R.string
                .missed_call_widget_message_to, contactName));

        unheardCountText.setGravity(Gravity.CENTER);
        headerLayout = rootView.findViewById(R.id.header_title_layout);
        // New params replace the header's own, and showSending later adjusts these same params.
        headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 45 px top gap varies in size with screen density.
        headerParams.setMargins(0, 45, 0, 0);
        headerLayout.setLayoutParams(headerParams);
    }

    private void setSendEnabled(boolean enable) {
        if (enable) {
            // Full opacity when enabled, 0.2 when disabled, so the dimmed button also ignores
            // taps.
            sendLayout.setAlpha(1);
            sendLayout.setEnabled(true);
        } else {
            sendLayout.setAlpha(0.2f);
            sendLayout.setEnabled(false);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Both audio layouts are hidden first so that exactly one is shown afterwards.
        rootView.findViewById(R.id.popWidgetPublicLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.popWidgetPrivateLayout).setVisibility(View.GONE);
        // In handset mode the private layout only needs its photo container; otherwise the public
        // layout gets the record button, timer and tap-to-record prompt.
        if (TalkUtils.isHandsetAudioMode()) {
            popWidgetLayout = (RelativeLayout) rootView.findViewById(R.id.popWidgetPrivateLayout);
            popWidgetLayout.setVisibility(View.VISIBLE);
            photoContainer = (FrameLayout) popWidgetLayout.findViewById(R.id.photoMessagesContainer);
        } else {
            popWidgetLayout = (RelativeLayout) rootView.findViewById(R.id.popWidgetPublicLayout);
            recordButton = (ImageButton) popWidgetLayout.findViewById(R.id.recordingBtn);
            recordButton.setOnClickListener(recordClickListener);
            timerText = (TextView) popWidgetLayout.findViewById(R.id.timerTxt);
            popWidgetLayout.setVisibility(View.VISIBLE);
            recordingStatusText.setText(ResourceUtils.getFormattedString(R.string.tap_to_record_message));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ReceiverMissedCallWidgetActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs from the global conversation rather than from the fragment argument.
        AnalyticsEvents.logMissedCallWidgetShown(AppGlobals.conversation.getHashedReceiverId(), AppGlobals.sessionToken);
    }

    @Override
    public void showSending(SenderMessage senderMessage, Conversation conversation) {
        // The context is set before the super call so the base sending logic already sees it.
        senderMessage.setMessageContext(MessageContext.RECEIVER_MISSED_CALL_WIDGET);
        super.showSending(senderMessage,conversation);
        popWidgetLayout.setVisibility(View.GONE);
        profileImage.setVisibility(View.VISIBLE);
        // Reuses headerParams from showSendingState, replacing the 45 px margin and placing the
        // header right of the profile image instead of centring it.
        headerParams.setMargins(6, 15, 5, 0);
        headerParams.addRule(RelativeLayout.RIGHT_OF, R.id.profileImageLayout);
        headerLayout.setLayoutParams(headerParams);
        unheardCountText.setGravity(Gravity.START);
        contactNameText.setGravity(Gravity.START);
    }

    public void startRecording() {
        try {
            // Despite its name, this places a phone call to the receiver when CALL_PHONE is
            // granted.
            if (PermissionUtils.isGranted(Manifest.permission.CALL_PHONE)) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                // The dial URI is the receiver's user id prefixed with "tel:+".
                intent.setData(Uri.parse("tel:+" + getConversation().getReceiver().getUserId()));
                // FLAG_ONE_SHOT lets the pending intent fire only once.
                PendingIntent pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                try {
                    pending.send();
                } catch (PendingIntent.CanceledException e) {
                    Logger2.logException(e);
                }
                // The activity finishes even if sending the pending intent was cancelled.
                activity.finish();
            } else {
                // Must equal the 100 that onRequestPermissionsResult checks.
                int REQUEST_CODE = 100;
                String[] array = new String[]{Manifest.permission.CALL_PHONE};
                requestPermissions(array, REQUEST_CODE);
            }
        } catch (Exception e) {
            // Any other failure is only logged and the widget stays open.
            Logger2.logException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 100) {
            // Only a grant retries the call; a denial leaves the card as it is.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            }
        }
    }

    /**
     * Shows one clickable text row per template and reports taps by position, leaving the string
     * lookup to the listener.
     */
    public static class ResponseTypeAdapter extends RecyclerView.Adapter<ResponseTypeAdapter.ResponseTypeViewHolder> {

        private TemplateSelectionListener listener;

        private String[] templates;

        ResponseTypeAdapter(String[] templates, TemplateSelectionListener listener) {
            this.templates = templates;
            this.listener = listener;
        }

        @Override
        public ResponseTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.respond_type_templates, parent, false);
            final ResponseTypeViewHolder viewHolder = new ResponseTypeViewHolder(textView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ResponseTypeViewHolder holder, final int position) {
            holder.textView.setText(templates[position]);
            // Each row's click captures the position it was bound at.
            holder.textView.setOnClickListener(v -> onItemClicked(position, v));
        }


        private void onItemClicked(int pos, View v) {
            listener.onTemplateSelected(pos);
        }

        @Override
        public int getItemCount() {
            return templates.length;
        }

        static class ResponseTypeViewHolder extends RecyclerView.ViewHolder {
            final TextView textView;

            ResponseTypeViewHolder(TextView v) {
                super(v);
                textView = v;
            }
        }

        /**
         * Receives the index of the tapped template.
         */
        public interface TemplateSelectionListener {
            void onTemplateSelected(int position);
        }
    }


}
