/*
 * Tutorial dialog about unheard audio messages in a conversation. It resolves the conversation id
 * from the arguments through ConversationCache and shows a listen animation, the profile image, a
 * "from" line and a count title, then logs ShowUnheardMessagePrompt. The count title is filled
 * later through TaskRunner. The nested DismissListener is notified from both onCancel and
 * onDismiss.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.UiUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class UnheardMessageTutorialDialog extends DialogFragment {
    private TextView contactNameText;
    private TextView unheardCountText;

    private int unheardCount;
    private DismissListener listener;

    /**
     * Both values travel in the arguments, under "conversationId" and "unheardMessagesCount".
     */
    public static UnheardMessageTutorialDialog newInstance(String conversationId, int unheardAudioMessageCount) {
        Bundle args = new Bundle();
        args.putString("conversationId", conversationId);
        args.putInt("unheardMessagesCount", unheardAudioMessageCount);

        UnheardMessageTutorialDialog frag = new UnheardMessageTutorialDialog();
        frag.setArguments(args);

        return frag;
    }

    /**
     * setListener accepts this nested interface, not the DismissListener used by RecordingDialog.
     */
    public interface DismissListener {
        void onDismiss(UnheardMessageTutorialDialog dialog);
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Canceling a Dialog also dismisses it, so a back press reaches the listener twice: once
        // here and once in onDismiss.
        super.onCancel(dialog);
        timber.log.Timber.v("#### tutorial canceled");
        if (listener != null) {
            listener.onDismiss(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        timber.log.Timber.v("#### tutorial dismissed");

        // A null listener is allowed; the dialog then closes without notifying anyone.
        if (listener != null) {
            listener.onDismiss(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches are ignored, so the dialog closes through btnClose or a back press.
        dialog.setCanceledOnTouchOutside(false);

        View rootView = inflater.inflate(R.layout.unheard_message_tutorial_fragment, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.btnClose);
        textView.setOnClickListener(v -> onCloseClick(v));

        // Set 0 as alpha.
        if (dialog.getWindow() != null) {
            // A fully transparent background lets the layout's own shape show without the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        final Rect r = new Rect();
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // The minimum width is 80% of the visible frame; a 1080 px wide frame gives 864 px.
            rootView.setMinimumWidth((int) (r.width() * 0.8f));
        }
        SimpleDraweeView imageView = (SimpleDraweeView) rootView.findViewById(R.id.gifStatusImage);
        UiUtils.setResourceImage(imageView, R.drawable.listen_gif);

        contactNameText = (TextView) rootView.findViewById(R.id.contactName);
        unheardCountText = (TextView) rootView.findViewById(R.id.unheardCount);
        ImageView profileImageView = (ImageView) rootView.findViewById(R.id.profileImage);
        Bundle arguments = getArguments();
        if (null != arguments) {
            String conversationId = arguments.getString("conversationId");
            Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
            // The count label is set later through TaskRunner, so it may appear a moment after the
            // rest of the view.
            showUnheardCount(conversation, arguments.getInt("unheardMessagesCount"));
            // Groups show their full name; one-to-one conversations show only the text before the
            // first space.
            String otherParticipantName = conversation.isGroup() ? conversation.getName() : conversation.getName().split(" ")[0];
            contactNameText.setText(ResourceUtils.getFormattedString(R.string.from, otherParticipantName));

            ProfileImageLoader.getInstance().loadProfileImage(profileImageView,
                    conversation.getImageUrl(),
                    conversation.isGroup(),
                    conversation.getName(),
                    CircleImageView.Size.SMALL.getSizeDp(),
                    true);

            // The event is sent only when arguments exist, that is, only when the dialog was
            // created through newInstance.
            new EventBuilder()
                    .setEventName("ShowUnheardMessagePrompt")
                    .send();
        }

        return rootView;
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    void showUnheardCount(Conversation conversation, int unheardAudioMessageCount) {
        this.unheardCount = unheardAudioMessageCount;
        timber.log.Timber.v("### unheardAudioMessageCount %s ", unheardAudioMessageCount);
        // The label update is deferred through TaskRunner. It relies on contactNameText and
        // unheardCountText, which onCreateView assigns before calling this method.
        TaskRunner.post("", () -> updateCountLabel(unheardAudioMessageCount, conversation));
    }

    private void updateCountLabel(int unheardCount, Conversation conversation) {
        // A count of zero shows the conversation name as the title and hides the "from" line. A
        // count of 1 uses the singular string, and any other count, such as 3, uses the plural
        // string formatted with that number.
        if (unheardCount == 0) {
            unheardCountText.setText(conversation.getName());
            contactNameText.setVisibility(View.GONE);
        } else {
            int unheard = unheardCount == 1 ? R.string.unheard_message_count_title
                    : R.string.unheard_messages_count_title;
            unheardCountText.setText(ResourceUtils.getFormattedString(unheard, unheardCount));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timber.log.Timber.i("# onDestroyView");
    }
}
