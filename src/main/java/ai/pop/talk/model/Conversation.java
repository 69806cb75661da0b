package ai.pop.talk.model;

import ai.pop.talk.conversation.SpeakingState;
import ai.pop.talk.counters.MessageCounter;
import ai.pop.talk.utils.Asserts;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.UserUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.UUID;

/**
 * Base class for a conversation
 */
public class Conversation implements Parcelable {

  /**
   * Marks ids created on the device; isLocalOnly and isSmsConversation test for this prefix.
   */
  private static final String LOCAL_CONV_ID_PREFIX = "LOCAL_ONLY";

  private List<Participant> participants;
  private String name;
  private String conversationId;
  private String imageUrl;
  private String messageTime;
  private boolean group;
  private String action;
  private String actor;

  /**
   * The Heard Message Context.
   */
  private transient String heardMessageContext;

  private transient Message latestMessage;

  /**
   * State shows if the conversation is being spoken or not
   */
  private transient SpeakingState conversationState = SpeakingState.IDLE;

  /**
   * The sender id of the latest status message.
   */
  private transient String statusSenderId;

  /**
   * Field initializers run in every constructor, including the Parcel one, so the counter is never
   * null.
   */
  private transient MessageCounter messageCounter = new MessageCounter();

  /**
   * Received Id for  one2one conversation.
   */
  private transient String receivedId;

  private transient boolean recentConversation;

  public List<Participant> getParticipants() {
    return participants;
  }

  public void setParticipants(final List<Participant> participants) {
    this.participants = participants;
  }

  /**
   * Builds a conversation whose id is the local prefix followed by a random UUID.
   */
  public Conversation(final String name, final String imageUrl,
                      final String messageTime,
                      final boolean group,
                      final List<Participant> participants) {
    this(null, name, imageUrl, messageTime, group, participants);
    // Must run after this(...), because the delegated constructor stores a null id.
    setAsLocalConversation();
  }

  public Conversation(final String conversationId, final String name, final String imageUrl,
                      final String messageTime,
                      final boolean group,
                      final List<Participant> participants) {

    // getReceiver below also needs at least one participant, or two when the first is the current
    // user.
    Asserts.assertNotNull(participants);

    // The id of the conversation.
    this.conversationId = conversationId;

    // Name of the conversation.
    this.name = name;

    // The Image url of the group or a contact.
    this.imageUrl = imageUrl;

    this.messageTime = messageTime;

    // True if this is a group conversation
    this.group = group;

    this.participants = participants;

    // State of the conversation
    this.conversationState = SpeakingState.IDLE;

    // Needs participants already assigned, since the receiver is taken from that list.
    receivedId = this.getReceiver().getUserId();

    Asserts.assertNotNull(this.receivedId);

  }


  public String getName() {
    return name;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getMessageTime() {
    return messageTime;
  }

  public SpeakingState getConversationState() {
    return conversationState;
  }

  public void setConversationState(final SpeakingState conversationState) {
    this.conversationState = conversationState;
  }

  public void setRecentConversation(final boolean recentConversation) {
    this.recentConversation = recentConversation;
  }

  public void setMessageTime(final String messageTime) {
    this.messageTime = messageTime;
  }

  public boolean isGroup() {
    return group;
  }

  public void setGroup(final boolean group) {
    this.group = group;
  }

  public void setImageUrl(final String imageUrl) {
    this.imageUrl = imageUrl;
  }


  public void setActor(String actor) {
    this.actor = actor;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Only these fields are written; participants, action, actor, receivedId, the counter and the
   * latest message are not. The order must match Conversation(Parcel) exactly.
   */
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeString(name);
    dest.writeString(conversationId);
    dest.writeString(imageUrl);
    dest.writeString(messageTime);
    dest.writeByte((byte) (group ? 1 : 0));
    // The state's string form must be a name that SpeakingState.valueOf accepts on read.
    dest.writeString(conversationState.toString());
    dest.writeByte((byte) (recentConversation ? 1 : 0));
  }

  public String getConversationId() {
    return conversationId;
  }

  public void setConversationId(final String conversationId) {
    this.conversationId = conversationId;
  }

  public String getAction() {
    return action;
  }

  public void setAction(final String action) {
    this.action = action;
  }

  public String getHeardMessageContext() {
    return heardMessageContext;
  }

  public void setHeardMessageContext(String heardMessageContext) {
    this.heardMessageContext = heardMessageContext;
  }

  public boolean isSpeaking() {
    return (getConversationState() == SpeakingState.SPEAKING);
  }

  public String getStatusSenderId() {
    return statusSenderId;
  }

  public void setStatusSenderId(String statusSenderId) {
    this.statusSenderId = statusSenderId;
  }


  /**
   * Returns the first participant who is not the current user.
   */
  public Participant getReceiver() {
    final List<Participant> participants = getParticipants();
    // If the first participant is the current user, the second is the receiver; otherwise the
    // first is. [me, bob] and [bob, me] both give bob, while [me] alone throws.
    return participants.get(participants.get(0).getUserId().equals(UserUtils.getUserId()) ? 1 : 0);
  }

  public String getHashedReceiverId() {
    return UserUtils.getHashId(getReceiver().getUserId());
  }

  /**
   * Checks to see if the current contact is an inviter or not
   */
  public boolean isInviterConversation() {
    // Group conversations never count as inviter conversations.
    if (isGroup()) {
      return false;
    }
    return UserUtils.isAcquiredBy(getHashedReceiverId());
  }

  public int getUnreadMessagesCount() {
    return messageCounter.getTotalCount();
  }

  public void setUnreadPopCount(int count) {
    messageCounter.setPopCount(count);
  }

  public void setUnreadSmsCount(int count) {
    messageCounter.setSmsCount(count);
  }

  public void onPopMessageRead() {
    messageCounter.decrementPopCount();
  }

  public void onSmsMessageRead() {
    messageCounter.decrementSmsCount();
  }

  public Message getLatestMessage() {
    return latestMessage;
  }

  public void setLatestMessage(Message latestMessage) {
    this.latestMessage = latestMessage;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    // A conversation with a null receivedId equals only itself.
    if (o == null || receivedId == null) {
      return false;
    }

    final Conversation that = (Conversation) o;

    // Equality rests on receivedId alone; id, name and participants are ignored.
    return receivedId.equals(that.receivedId);
  }

  public String getSmsAddress() {
    // The receiver's user id is parsed as a phone number to get the SMS address.
    return PhoneContactHelper.parsePhoneNumber(receivedId).asPhoneNumber();
  }

  public String getReceivedId() {
    return receivedId;
  }

  public void setReceivedId(String receivedId) {
    this.receivedId = receivedId;
  }

  private void setAsLocalConversation() {
    setConversationId(LOCAL_CONV_ID_PREFIX + UUID.randomUUID().toString());
  }

  /**
   * SMS conversations are exactly the local-only ones.
   */
  public boolean isSmsConversation() {
    return isLocalOnly();
  }

  public boolean isLocalOnly() {
    // A conversation not stored anywhere yet (a suggested contact, a new chat) has no id.
    return conversationId != null && conversationId.startsWith(LOCAL_CONV_ID_PREFIX);
  }

  public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
    @Override
    public Conversation createFromParcel(Parcel in) {
      return new Conversation(in);
    }

    @Override
    public Conversation[] newArray(int size) {
      return new Conversation[size];
    }
  };

  private Conversation() {
    messageCounter = new MessageCounter();
  }

  /**
   * Reads must mirror writeToParcel in order. Participants and receivedId are not restored, so
   * such an instance equals only itself and cannot use getReceiver.
   */
  protected Conversation(Parcel in) {
    this.name = in.readString();
    this.conversationId = in.readString();
    this.imageUrl = in.readString();
    this.messageTime = in.readString();
    this.group =  in.readByte() != 0;
    // valueOf throws if the stored name is not a SpeakingState constant.
    this.conversationState = SpeakingState.valueOf(in.readString());
    this.recentConversation = in.readByte() != 0;
  }

}
