/*
 * Shows a borderless dialog that offers to invite the other participant of a conversation.
 * newInstance stores only the conversation id, and onCreateView resolves it through
 * ConversationCache to load the profile image and fill two HTML-formatted descriptions with the
 * conversation name. The share button builds invite properties for the other participant, tagged
 * with the conversation id and the audio-message flag, and passes them to InviteSender.sendLocal
 * before dismissing. "Not now" only dismisses, and touches outside the dialog are ignored.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.invites.InviteProperties;
import ai.pop.talk.invites.InviteSender;
import ai.pop.talk.invites.InviteType;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.InviteHelper;
import ai.pop.talk.utils.TalkUtils;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class InviteOptionsDialog extends DialogFragment {
    /**
     * The id is the only input; it travels in the argument bundle, which Android keeps when it
     * re-creates the fragment.
     */
    public static InviteOptionsDialog newInstance(String conversationId) {
        Bundle args = new Bundle();
        args.putString("conversationId", conversationId);

        InviteOptionsDialog frag = new InviteOptionsDialog();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches do not close the dialog, so it closes through one of its two buttons or
        // a back press.
        dialog.setCanceledOnTouchOutside(false);

        View rootView = inflater.inflate(R.layout.invite_option_dialog, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.not_now_button);
        textView.setOnClickListener(v -> onNotNowClick(v));

        // Set 0 as alpha.
        if (dialog.getWindow() != null) {
            // A fully transparent window background lets the inflated layout's own shape show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        final Rect r = new Rect();
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // The minimum width is 80% of the visible display frame; a 1080 px wide frame gives
            // 864 px. Without an activity the rect stays empty and no minimum is set.
            rootView.setMinimumWidth((int) (r.width() * 0.8f));
        }

        ImageView profileImageView = (ImageView) rootView.findViewById(R.id.profileImage);
        Bundle arguments = getArguments();
        if (null != arguments) {
            String conversationId = arguments.getString("conversationId");

            // The conversation is looked up in ConversationCache by the id from the arguments, and
            // every label and image below comes from it.
            Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
            String displayName = conversation.getName();

            ProfileImageLoader.getInstance().loadProfileImage(profileImageView, conversation.getImageUrl(),
                    conversation.isGroup(), displayName, CircleImageView.Size.SMALL.getSizeDp(), true);

            TextView invite_options_description = (TextView) rootView.findViewById(R.id.invite_options_description);
            TextView invite_options_second_description = (TextView) rootView.findViewById(R.id.invite_options_second_description);

            // Each string resource is a format pattern that receives the conversation name, and
            // the result is parsed as HTML so markup in the resource renders as styled text.
            String firstText = String.format(getString(R.string.invite_options_label), conversation.getName());
            String secondText = String.format(getString(R.string.invite_options_second_description), conversation.getName());
            // Android N added the overload that takes flags; older versions only have the
            // one-argument form, and legacy mode keeps the same rendering on both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                invite_options_description.setText(Html.fromHtml(firstText, Html.FROM_HTML_MODE_LEGACY));
                invite_options_second_description.setText(Html.fromHtml(secondText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                invite_options_description.setText(Html.fromHtml(firstText));
                invite_options_second_description.setText(Html.fromHtml(secondText));
            }

            TextView shareButton = (TextView) rootView.findViewById(R.id.share_button);

            // The share listener is attached only when arguments exist; otherwise the share button
            // has no action.
            shareButton.setOnClickListener(v -> onShareClick(conversation, v));
        }

        return rootView;
    }

    private void onNotNowClick(View v) {
        dismiss();
    }

    private void onShareClick(Conversation conversation, View v) {
        // The properties target the conversation's other participant as a MESSAGE_INVITE. The
        // conversation id and the audio-message flag are added before the invite is sent locally.
        InviteProperties props = InviteHelper.createAutoInviteProperties(TalkUtils.getOtherParticipantId(conversation), 1, InviteType.MESSAGE_INVITE);
        props.setConversationId(conversation.getConversationId());
        props.setAudioMessage(true);

        InviteSender.getInstance().sendLocal(props);

        // The dialog closes right after the invite is handed to InviteSender.
        dismiss();
    }
}
