package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.fragments.ProfileImageDialog;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.sms.SmsMessageQuery;
import ai.pop.talk.ui.AbstractViewBinder;
import ai.pop.talk.ui.BindingContext;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.ui.ConversationAdapter;
import ai.pop.talk.ui.ListItem;
import ai.pop.talk.ui.TextViewWithImages;
import ai.pop.talk.utils.AnalyticsHelper;
import ai.pop.talk.utils.AppNavigator;
import ai.pop.talk.utils.ChatUtils;
import ai.pop.talk.utils.ConversationUtils;
import ai.pop.talk.utils.DeveloperOptionsUnlocker;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TimeUtils;
import ai.pop.talk.utils.json.JsonUtils;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Binds one conversation row in the recents list. Holders are recycled, so every bind resets all
 * state it touches.
 */
public class ConversationAdapter2 extends AbstractViewBinder<ListItem<Conversation>,
    ConversationAdapter2.ConversationViewHolder> {

  private final ConversationListener listener;

  public ConversationAdapter2(ConversationListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemLayoutId(ConversationAdapter adapter) {
    return R.layout.all_conversation_item;
  }

  @Override
  public ConversationViewHolder createViewHolder(View view) {
    return new ConversationViewHolder(view);
  }

  @Override
  public void bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter,
                   ConversationViewHolder holder,
                   int position, ListItem<Conversation> item,
                   FragmentActivity activity,
                   BindingContext bindingContext) {
    final Conversation conversation = item.getTarget();
    holder.nameText.setText(conversation.getName());

    // Logs the conversation state on every bind.
    timber.log.Timber.v("#### updating conversation state %s and object %s ",
        conversation.getConversationState(), conversation);

    bindSpeakingState(holder, conversation);

    // The final true is passed through to ProfileImageLoader along with the small avatar size.
    ProfileImageLoader.getInstance().loadProfileImage(holder.profileImage,
        conversation.getImageUrl(),
        conversation.isGroup(),
        conversation.getName(),
        CircleImageView.Size.SMALL.getSizeDp(),
        true);

    bindLatestMessage(holder, conversation);

    // Listeners are set again on each bind. The lambdas capture this bind's position and
    // conversation and replace the ones left by a recycled holder.
    holder.itemView.setOnClickListener(view -> openConversation(position,
        conversation,
        activity, view));

    holder.itemView.setOnLongClickListener(view -> onItemLongClick(conversation, activity, view));

    holder.profileImage.setOnClickListener(view -> onAvatarClick(conversation, activity, view));
    holder.profileImage.setOnTouchListener((view, event) -> onTouch(position, view, event));
    // These are reset on every bind so a recycled row never keeps another row's archive state.
    holder.archivedLayout.setVisibility(View.GONE);
    holder.archiveLayout.setVisibility(View.VISIBLE);
  }

  private static void openConversation(int position, Conversation conversation
      , FragmentActivity activity, View view) {
    // The position and the "Recents" source are logged before navigating.
    AnalyticsHelper.logItemClick(position, "Recents");
    AppNavigator.openConversation(conversation, activity, "Recents");
  }

  /**
   * A name made only of digits is treated as a bare number, and the add-contact dialog is offered
   * without consuming the event. When developer options are unlocked, the stress test is launched
   * and the event is consumed.
   */
  private static boolean onItemLongClick(Conversation conversation,
                                         FragmentActivity activity, View view) {

    if (TextUtils.isDigitsOnly(conversation.getName())) {
      ChatUtils.showAddContactDialog(activity, conversation.getName());
    } else if (DeveloperOptionsUnlocker.getInstance().isUnlocked()) {
      AppNavigator.launchStressTest(conversation, activity);
      return true;
    }
    return false;
  }

  private static void onAvatarClick(Conversation conversation, FragmentActivity activity, View view) {
    ProfileImageDialog.newInstance(conversation, "profileContactsContext")
        .show(activity.getSupportFragmentManager(), "ProfileImageFragment");
  }

  /**
   * Reports ACTION_DOWN on the avatar to the listener, which may be null. Returning true consumes
   * the touch.
   */
  private boolean onTouch(int position, View view, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
      listener.onTouchDown(position);
    }
    return true;
  }

  /**
   * While someone is speaking, the status replaces the number line. In groups the status names the
   * speaker.
   */
  private void bindSpeakingState(ConversationViewHolder holder, Conversation conversation) {
    if (conversation.isSpeaking()) {

      String status = conversation.isGroup() ?
          ResourceUtils.getFormattedString(R.string.is_speaking_2,
              PhoneContactHelper.getDisplayName(conversation.getStatusSenderId())) :
          ResourceUtils.getFormattedString(R.string.is_speaking);

      holder.speakingText.setText(status);
      holder.speakingText.setVisibility(View.VISIBLE);
      holder.numberText.setVisibility(View.GONE);
    } else {
      holder.speakingText.setVisibility(View.GONE);
      holder.numberText.setVisibility(View.VISIBLE);
    }
  }

  @SuppressLint("DefaultLocale")
  private void bindLatestMessage(ConversationViewHolder holder, Conversation conversation) {
    // With no latest message, the row shows the other participant's id. The time stays INVISIBLE
    // so the layout keeps its space.
    Message latestMessage = conversation.getLatestMessage();
    if (latestMessage != null) {
      String time =
          TimeUtils.formatChatTimestamp(
              conversation.getLatestMessage().getMessageTime());
      holder.timeText.setText(time);
      holder.timeText.setVisibility(View.VISIBLE);

      timber.log.Timber.d("message details: %s", JsonUtils.getGson().toJson(latestMessage));
      // This sets the group flag on the message object itself before its text is built.
      latestMessage.setGroup(conversation.isGroup());
      holder.numberText.setText(ChatUtils.buildMessageText(latestMessage));
    } else {
      holder.numberText.setText(ConversationUtils.getOtherParticipantId(conversation));
      holder.timeText.setVisibility(View.INVISIBLE);
    }

    // This value is always overwritten by one of the two branches below.
    int missedMessages = 0;

    // For SMS conversations the unread count comes from an SMS query by address. For all others it
    // comes from the conversation.
    if (conversation.isSmsConversation()) {
      missedMessages = SmsMessageQuery.countUnreadFromAddress(conversation.getSmsAddress());
    } else {
      missedMessages = conversation.getUnreadMessagesCount();
    }

    if (missedMessages > 0) {
      holder.countButton.setVisibility(View.VISIBLE);
      // A zero or negative count hides the badge. INVISIBLE keeps its space.
      holder.countButton.setText(String.format("%d", missedMessages));
    } else {
      holder.countButton.setVisibility(View.INVISIBLE);
    }
  }

  class ConversationViewHolder extends AbstractViewBinder.ViewHolder {
    final ImageView profileImage;
    final TextView nameText;
    final TextViewWithImages numberText;
    final Button countButton;
    final TextView speakingText;
    final TextView timeText;
    final RelativeLayout archivedLayout;
    final RelativeLayout archiveLayout;

    public ConversationViewHolder(View view) {
      super(view);
      profileImage = (ImageView) view.findViewById(R.id.noti_profile_pic);
      nameText = (TextView) view.findViewById(R.id.tvContactName);
      numberText = (TextViewWithImages) view.findViewById(R.id.tvContactNumber);
      countButton = (Button) view.findViewById(R.id.count);
      speakingText = (TextView) view.findViewById(R.id.txtIsSpeaking);
      timeText = (TextView) view.findViewById(R.id.recentActivityTime);
      archivedLayout = (RelativeLayout) view.findViewById(R.id.archived_layout);
      archiveLayout = (RelativeLayout) view.findViewById(R.id.archive);
    }
  }

  /**
   * Lets the list owner react to a touch starting on a row's avatar.
   */
  public interface ConversationListener {
    void onTouchDown(int position);
  }
}
