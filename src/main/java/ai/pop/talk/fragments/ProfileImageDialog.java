/*
 * Shows a conversation's profile picture and name in a rounded dialog, along with a bottom bar
 * that can lead into the conversation. newInstance stores the conversation and a context string
 * naming where the dialog was opened. onCreateView uses that context to decide whether the bar is
 * active, loads the large image, and logs a ViewProfileImage event with the context as its value.
 * Tapping an active bar opens the conversation through AppNavigator and dismisses the dialog.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.AppNavigator;
import ai.pop.talk.utils.ResourceUtils;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProfileImageDialog extends DialogFragment {

    public static ProfileImageDialog newInstance(Conversation conversation,
                                                 String profileContext) {
        ProfileImageDialog frag = new ProfileImageDialog();
        Bundle args = new Bundle();
        args.putParcelable("conversation", conversation);
        args.putString("profileContext", profileContext);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.fragment_profile_image, container, false);

        // The rounded-rectangle drawable replaces the default window background, and touching
        // outside closes the dialog.
        getDialog().getWindow().setBackgroundDrawable(ResourceUtils.getDrawable(R.drawable.rounded_rect_bg));
        getDialog().setCanceledOnTouchOutside(true);
        final Rect r = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // The minimum width is 70% of the visible display frame; a 1080 px wide frame gives 756
        // px.
        rootView.setMinimumWidth((int) (r.width() * 0.7f));

        if (getArguments() != null) {
            final Conversation conversation = getArguments().getParcelable("conversation");
            String profileContext = getArguments().getString("profileContext");
            ImageView imageView = (ImageView) rootView.findViewById(R.id.newChatImg);
            CircleImageView profileImageView = (CircleImageView)
                    rootView.findViewById(R.id.profileImage);
            TextView nameTxt = (TextView) rootView.findViewById(R.id.nameTxt);
            RelativeLayout bottomBar = (RelativeLayout) rootView.findViewById(R.id.bottomBar);

            // The shortcut icon shows only for a non-empty context other than
            // "profileConversationContext" (compared case-insensitively). An empty or null
            // context, or that exact value, hides the icon and disables the bar.
            if (!TextUtils.isEmpty(profileContext) && !profileContext.equalsIgnoreCase("profileConversationContext")) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
                bottomBar.setOnClickListener(null);
                bottomBar.setClickable(false);
                bottomBar.setEnabled(false);
            }

            // With a null conversation, the image and name keep their layout defaults.
            if (conversation != null) {
                ProfileImageLoader.getInstance().loadProfileImage(profileImageView,
                        conversation.getImageUrl(),
                        conversation.isGroup(),
                        conversation.getName(),
                        CircleImageView.Size.LARGE.getSizeDp(),
                        false);
                nameTxt.setText(conversation.getName());
            }
            bottomBar.setOnClickListener(v -> onProfileClick(conversation, v));
            // The logged value is the raw context string, which may be null.
            AnalyticsEvents.logEventWithValue("ViewProfileImage",
                    profileContext);

        } else {
            // Without arguments nothing is bound or logged, and the dialog shows the bare layout.
            timber.log.Timber.e("Invalid arguments");
        }

        return rootView;
    }

    private void onProfileClick(Conversation conversation, View v) {
        // "ProfilePick" is passed to the navigator as the source label; the dialog is closed after
        // navigation starts.
        AppNavigator.openConversation(conversation, getActivity(), "ProfilePick");
        getDialog().dismiss();
    }
}
