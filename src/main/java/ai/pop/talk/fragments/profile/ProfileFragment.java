/*
 * Shows a conversation's profile card, with its image, name, hashed phone number and transcript
 * language, and slides a language list in over it. onCreateView reads the conversation from the
 * arguments, builds a LanguagePresenter with this fragment as its view, and fills the card.
 * Tapping the language row calls presenter.onBack, which calls openSearch back on this fragment to
 * show the list. Picking a language goes from TranscriptAdapter through selectLanguage to
 * showLanguage, which updates the label and slides the list out. The back button hides the list
 * when it is visible, and otherwise asks the DismissListener to close the card.
 */
package ai.pop.talk.fragments.profile;

import ai.pop.talk.R;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.language.SpeechLanguage;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.UserUtils;
import logging.core.Logger2;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProfileFragment extends Fragment implements ProfileContract.View2 {

  private DismissListener listener;
  private Conversation conversation;
  private RecyclerView transcriptList;
  private TextView languageValue;
  private TextView nameText;
  private ProfileContract.Presenter presenter;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public void removeFrom(FragmentManager fragmentManager) {
    // commit only schedules the removal, so the fragment is still attached when this method
    // returns.
    fragmentManager.beginTransaction().remove(this).commit();

  }

  @Override
  public void openSearch() {
    showTranscriptList(getActivity());
  }

  @Override
  public void showLanguage(SpeechLanguage language) {
    // Called by the presenter after a selection is saved: it updates the label, then slides the
    // list away.
    languageValue.setText(language.getLocalizedName());
    hideTranscript();
  }

  /**
   * Implemented by the host to close the card; if no listener is set, the back button does nothing
   * while the list is hidden.
   */
  public interface DismissListener{
    void dismissFragment();
  }

  public static ProfileFragment newInstance(Conversation conversation, String profileContext) {
    ProfileFragment profileFragment = new ProfileFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("conversation", conversation);
    bundle.putString("profileContext", profileContext);
    profileFragment.setArguments(bundle);
    return profileFragment;
  }

  public void setDismissListener(DismissListener dismissListener) {
    this.listener = dismissListener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_profile, container, false);
    Rect displayRectangle = new Rect();
    Window window = getActivity().getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
    // Sets the minimum width to 70 percent of the visible window frame; for a frame 1080 pixels
    // wide that is 756 pixels.
    view.setMinimumWidth((int)(displayRectangle.width() * 0.7f));

    // Without arguments only an error is logged and the bare layout is returned; the presenter and
    // view fields stay null and no click handlers are attached.
    if (getArguments() != null) {
      conversation = getArguments().getParcelable("conversation");
      presenter = new LanguagePresenter(this, SpeechLanguage.values(), conversation);
      String profileContext = getArguments().getString("profileContext");
      CircleImageView imageView = view.findViewById(R.id.profileImage);
      imageView.setInitials(conversation.getName(), 72, false);
      nameText = view.findViewById(R.id.nameTxt);
      TextView phoneText = view.findViewById(R.id.profile_phone_number);
      phoneText.setText(UserUtils.getHashedPhone(conversation.getReceiver().getUserId()));
      LinearLayout bottomBar = view.findViewById(R.id.bottomBar);
      LinearLayout transcriptLayout = view.findViewById(R.id.transcript_layout);
      languageValue = view.findViewById(R.id.transcript_language_value);
      transcriptList = view.findViewById(R.id.transcription_recycler);
      // The label starts at the language stored for this conversation, or at US English if none is
      // stored.
      SpeechLanguage selectedLanguage = presenter.getSelectedLanguage();
      languageValue.setText(selectedLanguage.getLocalizedName());

      view.findViewById(R.id.profile_header_back).setOnClickListener(this::onBackClicked);
      transcriptLayout.setOnClickListener(this::onLanguageClicked);

      if (conversation != null) {
        ProfileImageLoader.getInstance()
            .loadProfileImage(imageView, conversation.getImageUrl(), conversation.isGroup(),
                conversation.getName(),
                CircleImageView.Size.LARGE.getSizeDp(), false);
        nameText.setText(conversation.getName());
      }

      AnalyticsEvents.logEventWithValue("ViewProfileImage",profileContext);
    } else {
      Logger2.error("Invalid arguments");
    }
    return view;
  }

  private void onBackClicked(View view) {
    // Back first closes the language list if it is showing, so only a press made while the list is
    // hidden reaches the listener.
    if (transcriptList.getVisibility() == View.VISIBLE) {
      hideTranscript();
    } else if (listener != null) {
      listener.dismissFragment();
    }
  }


  private void onLanguageClicked(View view) {
    // The language row goes through the presenter, which calls openSearch back on this fragment.
    presenter.onBack();
  }

  private void hideTranscript() {
    // The list is set to GONE only when the slide-out animation ends, so it stays visible while it
    // moves away.
    Animation bottomUp = AnimationUtils.loadAnimation(AppGlobals.application,
        R.anim.fui_slide_out_right);
    transcriptList.startAnimation(bottomUp);
    // Puts back the conversation name that showTranscriptList replaced with the selection header.
    nameText.setText(conversation.getName());
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        transcriptList.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    };
    bottomUp.setAnimationListener(animationListener);
  }

  private void showTranscriptList(Context c) {

    // The list is made visible before the slide-in starts, so the animation can be seen.
    transcriptList.setVisibility(View.VISIBLE);
    nameText.setText(R.string.transcript_selection_header);
    Animation bottomUp = AnimationUtils.loadAnimation(AppGlobals.application,
        R.anim.fui_slide_in_right);
    transcriptList.startAnimation(bottomUp);

    // A new layout manager and adapter are attached each time the list opens, so the rows are
    // rebuilt and the tick follows the current selection.
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(c);
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    transcriptList.setLayoutManager(linearLayoutManager);
    transcriptList.setAdapter(new TranscriptAdapter(c, presenter));
  }
}
