/*
 * Feeds a RecyclerView that shows a conversation's members: a header row with the conversation
 * name, back button and group image, an optional add-participants row, then one row per
 * participant. buildItems puts marker ParticipantView entries in front of the conversation's
 * participant list, getItemViewType maps each entry to one of three row types, and
 * onCreateViewHolder and onBindViewHolder inflate and fill the matching holder. The conversation
 * and the built list are shared state; scheduleRefresh fetches the conversation again through
 * ConversationApi and then rebuilds the list and redraws, while updateConversation does the same
 * with a conversation the caller supplies.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.customglide.DownloadKey;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.fragments.ProfileImageDialog;
import ai.pop.talk.groups.ui.CreateNewChatActivity;
import ai.pop.talk.conversation2.ConversationApi;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.ParticipantView;
import ai.pop.talk.model.ParticipantViewType;
import ai.pop.talk.conversation.SpeakingState;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

import logging.core.Logger2;

/**
 * This adapter is used to provide view holders and data for UI components in participants view
 */
public class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Row type codes returned by getItemViewType; as final fields with constant initializers they
   * are compile-time constants, which lets the switch statements use them as case labels.
   */
  private final int typeProfileImage = 0;
  private final int typeAddParticipants = 1;
  private final int typeParticipant = 2;
  private Conversation conversation;
  private FragmentActivity activity;
  /**
   * Display list: marker entries first, then the conversation's participants; buildItems replaces
   * it, and every adapter position indexes into it.
   */
  private List<Participant> participants;
  /**
   * Holds the views of one participant row, which bindParticipant fills.
   */
  private class ParticipantViewHolder extends RecyclerView.ViewHolder {

    final ImageView profilePic;
    final TextView contactName;
    final TextView speakingText;
    final TextView contactNumber;
    final TextView privilegeText;

    ParticipantViewHolder(View idView) {
      super(idView);
      profilePic = (ImageView) idView.findViewById(R.id.noti_profile_pic);
      contactName = (TextView) idView.findViewById(R.id.tvContactName);
      speakingText = (TextView) idView.findViewById(R.id.txtIsSpeaking);
      contactNumber = (TextView) idView.findViewById(R.id.tvContactNumber);
      privilegeText = (TextView) idView.findViewById(R.id.privilegeTxt);
    }
  }

  /**
   * Header row; it is fully set up when created, reading the adapter's conversation name and image
   * at that moment, so onBindViewHolder does nothing for it.
   */
  private class HeaderViewHolder extends RecyclerView.ViewHolder{

   HeaderViewHolder(View idView){
     super(idView);
     LinearLayout backNavigationLayout = idView.findViewById(R.id.backNavigationLayout);
     ImageView backImage = idView.findViewById(R.id.btn_back);
     backImage.setImageResource(R.drawable.back_white);
     TextView tvTitle = idView.findViewById(R.id.profile_name);
     tvTitle.setText(conversation.getName());
     // Tapping the back area hands off to the activity's back handling.
     backNavigationLayout.setOnClickListener(this::onBackClick);

     // Without an image URL the header keeps the layout's own background.
     if (TextUtils.isEmpty(conversation.getImageUrl())) {
       return;
     }

     final Context context = AppContextHolder.getContext();
     // Only the file name part of the URL is used, paired with the group icon bucket to form the
     // Glide load key.
     final String fileName = org.apache.commons.io.FilenameUtils.getName(conversation.getImageUrl());
     final String imageBucket = MediaUrls.getGroupProfileIconBucketName();

     RequestOptions requestOptions = new RequestOptions()
         .diskCacheStrategy(DiskCacheStrategy.ALL)
         .placeholder(R.drawable.wave);

     Glide.with(context)
         .load(new DownloadKey(fileName, imageBucket))
         .apply(requestOptions)
         .listener(new RequestListener<Drawable>() {
           @Override
           public boolean onLoadFailed(GlideException glideException, Object obj, Target<Drawable> target, boolean isFirstResource) {
             return false;
           }

           @Override
           public boolean onResourceReady(Drawable drawable, Object obj, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
             return false;
           }
         }).into(createBackgroundTarget(idView));
   }
    private void onBackClick(View v) {
      activity.onBackPressed();
    }
  }

  /**
   * Add-participants row; a tap logs an analytics event and opens CreateNewChatActivity.
   */
  private class AddParticipantViewHolder extends RecyclerView.ViewHolder{

    AddParticipantViewHolder(View idView){
      super(idView);
      idView.setOnClickListener(this::onAddParticipantsClick);
    }

      private void onAddParticipantsClick(View view){
      AnalyticsEvents.logSimpleEvent("TapOnAddParticipants");
      Intent intent = new Intent(activity, CreateNewChatActivity.class);
      Bundle params = new Bundle();
      params.putString("title",ResourceUtils.getFormattedString(R.string.add_participant));
      params.putString("conversation_id",conversation.getConversationId());
      // The title and conversation id travel together inside one bundle extra under the key
      // contact_picker rather than as separate extras.
      intent.putExtra("contact_picker", params);
      activity.startActivity(intent);
    }
  }


  public ParticipantsAdapter(FragmentActivity activity,
      Conversation conversation) {
    super();
    this.activity = activity;
    this.conversation = conversation;
    // conversation must be assigned before this call, because buildItems calls canAddParticipants,
    // which reads the conversation's participants.
    participants = buildItems(conversation.getParticipants());
    Logger2.debug("conversation data: %s", JsonUtils.getGson().toJson(conversation));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    final RecyclerView.ViewHolder returnValue;
    View topView;
    // Inflates the layout for the row type; an unknown type yields null.
    switch (viewType){
      case typeProfileImage :
        topView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.group_profile_image_view, parent, false);
        returnValue=new HeaderViewHolder(topView);
        break;
      case typeAddParticipants :
        topView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.add_participant, parent, false);
        returnValue=new AddParticipantViewHolder(topView);
        break;
      case typeParticipant :
        topView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.all_conversation_item, parent, false);
        returnValue=new ParticipantViewHolder(topView);
        break;
      default:
        returnValue=null;
    }
    return returnValue;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder,
                               int position) {

    // Header and add rows are configured in their holders' constructors, so only participant rows
    // need binding here.
    switch (getItemViewType(position)){
      case typeProfileImage:
        Logger2.info("GROUP_PROFILE_IMAGE_VIEW, binding position: %d", position);
        break;
      case typeAddParticipants:
        Logger2.info("ADD_PARTICIPANTS, binding position: %d", position);
        break;
      case typeParticipant :
        Logger2.info("PARTICIPANT, binding position: %d", position);
        bindParticipant((ParticipantViewHolder) holder, position);
    }
  }

  /**
   * Fills a participant row: privilege label, display name, number, speaking indicator and profile
   * image, then sets its click handler.
   */
  private void bindParticipant(ParticipantViewHolder holder, final int position) {

      final Participant currentParticipant =
          (Participant) participants.get(position);
      if(currentParticipant == null) {
        Logger2.error("currentParticipant is null");
        return;
      }

      // Owner takes precedence over admin; other members get an INVISIBLE label, which still keeps
      // its space in the layout.
      if (currentParticipant.isOwner()) {
        holder.privilegeText.setText(
            ResourceUtils.getFormattedString(R.string.group_creator));
        holder.privilegeText.setVisibility(View.VISIBLE);
      } else if (currentParticipant.isAdmin()) {
        holder.privilegeText.setText(
                ResourceUtils.getFormattedString(R.string.group_admin));
        holder.privilegeText.setVisibility(View.VISIBLE);
      } else {
        holder.privilegeText.setVisibility(View.INVISIBLE);
      }
      Contact contact = null;

      // The current user is shown with the localized "you" string and a profile image URL built
      // from their own id; other members are looked up first as an existing conversation keyed by
      // their id, then as a phone contact.
      if (UserUtils.getUserId()
              .equals(currentParticipant.getUserId())) {
        contact = new Contact(MediaUrls.profileImageUrl(UserUtils.getUserId()),
                ResourceUtils.getFormattedString(R.string.you), UserUtils.getUserId());
      }
      else {
        final Conversation existingConversation = PhoneContactHelper
            .getConversationByNumber(currentParticipant.getUserId());

        if (null == existingConversation) {
          contact = PhoneContactHelper.getContactByNumber(activity,
                  currentParticipant.getUserId());
        } else {
          Logger2.verbose("@@@@ Sender Id %s and hash code %s ", currentParticipant.getUserId(), existingConversation.hashCode());
          contact = new Contact(existingConversation.getImageUrl(),
                  existingConversation.getName(),
                  currentParticipant.getUserId());
        }
      }

      holder.contactName.setText(contact.getContactName());

      // The number line is shown when the name is null or contains a non-digit; a name made only
      // of digits already displays the number, so the line is hidden.
      if (contact.getContactName() == null || !TextUtils.isDigitsOnly(contact.getContactName()))
      {
        holder.contactNumber.setText(contact.getContactNumber());
        holder.contactNumber.setVisibility(View.VISIBLE);
      }
      else {
        holder.contactNumber.setVisibility(View.GONE);
      }

      // Example: while the conversation is speaking and its status sender id matches this
      // contact's number, ignoring case, the speaking text replaces the number; any other case
      // hides the speaking text.
      if(this.conversation.isSpeaking() && !TextUtils.isEmpty(this.conversation.getStatusSenderId()) && this.conversation.getStatusSenderId().equalsIgnoreCase(contact.getContactNumber())) {
        holder.speakingText.setVisibility(View.VISIBLE);
        holder.contactNumber.setVisibility(View.GONE);
      }
      else {
        holder.speakingText.setVisibility(View.GONE);
        holder.contactNumber.setVisibility(holder.contactNumber.getVisibility());
      }

      // The contact name is passed along with the image URL, at the small circle size.
      ProfileImageLoader.getInstance().loadProfileImage(holder.profilePic,
          contact.getContactImage(),
          false,
          contact.getContactName(),
          CircleImageView.Size.SMALL.getSizeDp(), true);

    // Set on every bind, so a recycled row points at the participant it currently shows.
    holder.itemView.setOnClickListener(v -> onProfileImageClick(currentParticipant, v));
  }

  /**
   * Opens the profile dialog for another member when PhoneContactHelper returns a conversation for
   * their id; taps on the user's own row do nothing.
   */
  private void onProfileImageClick(final Participant participant, final View v) {
    final Conversation existingConversation = PhoneContactHelper.getNewConversation(participant.getUserId());
    final boolean isSelf = UserUtils.getUserId().equals(participant.getUserId());
    if(!isSelf && null!=existingConversation) {
      ProfileImageDialog.newInstance(existingConversation, "profileGroupConversationContext").
          show(activity.getSupportFragmentManager(),"ProfileImageFragment");
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Marker entries map by their ParticipantViewType and any other entry is a participant row.
    // Example: with permission and three members, position 0 is the header, 1 the add row and 2 to
    // 4 the participants; without permission the participants sit at 1 to 3.
    final Object itemObj= participants.get(position);
    if(itemObj instanceof ParticipantView&&((ParticipantView)itemObj).getViewType()==
            ParticipantViewType.GROUP_PROFILE_IMAGE_VIEW){return typeProfileImage;}
    else if (itemObj instanceof ParticipantView&&((ParticipantView)itemObj).getViewType()==
            ParticipantViewType.ADD_PARTICIPANTS){return typeAddParticipants;}
    if(position==participants.size()){return -1;}
    return typeParticipant;
  }

  /**
   * The add row appears only when the current user's own participant entry reports permissions.
   */
  private boolean canAddParticipants(){
    return TalkUtils.findSelfParticipant(conversation.getParticipants()).hasPermissions();
  }

  @Override
  public int getItemCount() {
    // A null list counts as no rows.
    return null == participants? 0 : participants.size();
  }

  /**
   * Builds a new list: header marker at index 0, add marker at index 1 when allowed, then the
   * given participants in their order. The previous list is cleared before the field is pointed at
   * the new one, which is also returned.
   */
  private List<Participant> buildItems(List<Participant> participants){

    if(this.participants!=null) {this.participants.clear();}
    this.participants=new ArrayList<>();
    this.participants.add(0,new ParticipantView(ParticipantViewType.GROUP_PROFILE_IMAGE_VIEW));
    if(canAddParticipants()){this.participants.add(1,new ParticipantView(ParticipantViewType.ADD_PARTICIPANTS));}
    this.participants.addAll(participants);
    return this.participants;
  }

  private SimpleTarget<Drawable> createBackgroundTarget(final View view) {
    return new SimpleTarget<Drawable>() {
      @Override
      public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

        // View.setBackground exists only from API 16 (JELLY_BEAN), so on older releases the loaded
        // image is not applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
          return;
        view.setBackground(resource);
      }
    };
  }

  public void scheduleRefresh() {
    // The refresh runs through TaskRunner as a named task rather than inside this call.
    TaskRunner.execute("checkForUpdatedConversationDetails", this::refreshConversation);
  }

  /**
   * Refreshes the conversation details, keeping the current speaking state,
   * and updates the local datastore.
   */
  private void refreshConversation() {
    try {
      // The speaking state and status sender are read before the conversation is replaced, then
      // copied onto the fetched object, so the speaking indicator survives the refresh.
      SpeakingState speakingState = conversation.getConversationState();
      String statusSenderId = conversation.getStatusSenderId();
      conversation = ConversationApi.getConversationFromId(conversation.getConversationId());
      conversation.setConversationState(speakingState);
      conversation.setStatusSenderId(statusSenderId);
      Logger2.info("updated conversation details: " + JsonUtils.getGson().toJson(conversation));
      // The list rebuild is queued before the local datastore and database updates.
      postDetailsUpdate();

      //save in local datastore
      TalkUtils.updateLocalConversation(conversation);
      PopDatabaseHelper.getInstance().updateConversation(conversation);

    } catch (Exception e) {
      // On failure the list is still rebuilt, from whatever conversation the field holds at that
      // point.
      postDetailsUpdate();
      Logger2.warn(e);
    }
  }

  /** Schedules a rebuild of the participant list. */
  private void postDetailsUpdate() {
    TaskRunner.executeLater("updating conversationDetails", this::rebuildParticipants );
  }

  /**
   * Rebuilds from the current conversation field and redraws every row.
   */
  private void rebuildParticipants() {
    participants = buildItems(conversation.getParticipants());
    notifyDataSetChanged();
  }

  /**
   * Replaces the conversation with one the caller supplies and rebuilds the list within this call
   * rather than through TaskRunner.
   */
  public void updateConversation(Conversation conversation) {
    Logger2.info("updateConversationAndRefreshUI : " + JsonUtils.getGson().toJson(conversation));
    this.conversation = conversation;
    participants = buildItems(conversation.getParticipants());
    notifyDataSetChanged();
  }
}
