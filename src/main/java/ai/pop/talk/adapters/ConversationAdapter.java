/*
 * Feeds a RecyclerView with one conversation's thread, held as a flat list of AdapterItem rows: a
 * placeholder row, message rows, and label or date header rows. getItemViewType turns each row
 * into a numeric layout type from the message's kind, processing status, direction and first
 * attachment. onCreateViewHolder inflates the layout for that type, and onBindViewHolder sends
 * message rows through bindMessage to one binder per type. Waveforms and transcripts are cached in
 * static maps keyed by message id, and a row is refreshed once its data is ready. Audio taps drive
 * the shared UnheardMessagePlayer through playingPosition, and clicks, handset playback and heard
 * events go out to the ConversationActionListener.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Audio.AudioMode;
import ai.pop.talk.model.AudioItem;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.MessageProcessingStatus;
import ai.pop.talk.model.TranscriptedData;
import ai.pop.talk.playback2.UnheardMessagePlayer;
import ai.pop.talk.richpreview.richlinkpreview.LinkLoadCallback;
import ai.pop.talk.sms.MessagePart;
import ai.pop.talk.sms.MmsMessage;
import ai.pop.talk.sms.SmsMessage;
import ai.pop.talk.statemachine.receiver.HeardMessageReceiver;
import ai.pop.talk.statemachine.receiver.ReceiverEventDispatcher;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.AttachmentManager;
import ai.pop.talk.utils.MediaStorage;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.PendingMessageTracker;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;
import ai.pop.talk.waveform.SoundFile;
import ai.pop.talk.widget.smswidget.MessageListLoader;
import logging.core.Logger2;
import com.appscope.prefs.AppContextHolder;
import org.apache.commons.collections4.CollectionUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recycler view adapter for the message thread of a conversation
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Row model in display order; index 0 is the PlaceholderItem that addItems adds when the list is
   * first filled.
   */
  private List<AdapterItem> items = new ArrayList<>();
  /**
   * Decoded waveforms keyed by message id, shared by every adapter instance; it is synchronized
   * because decodeWaveform writes to it from a TaskRunner.execute task while binds read it.
   */
  private static Map<String, SoundFile> soundFiles = Collections.synchronizedMap(new HashMap<>());
  /**
   * Transcripts keyed by message id, shared by all instances; only loadTranscript writes to it,
   * during a bind, and a missing entry makes the next bind try the load again.
   */
  private static Map<String, TranscriptedData> transcripts = new HashMap<>();

  private final Conversation conversation;
  /**
   * Adapter position of the audio row last tapped for playback, or -1 when none; bindSentAudio and
   * bindReceivedAudio show the pause icon only on this row.
   */
  private int playingPosition = -1;
  /**
   * Value of playingPosition before the latest tap; when it differs from the new position and is
   * not -1, that older row is rebound so its icon resets.
   */
  private int previousPlayingPosition = -1;
  /**
   * View type of the message row bound just before the current one, in bind order rather than list
   * order; applyPadding compares it with currentViewType.
   */
  private int previousViewType;
  private int currentViewType;
  private RecyclerView.ViewHolder playingHolder = null;
  private final MessageViewBinder messageRenderer = new MessageViewBinder();
  private AttachmentManager transcriptHelper = new AttachmentManager();
  private UnheardMessagePlayer audioPlayer;
  private final ConversationActionListener actionListener;
  /**
   * Holder of the last row whose send animation was started; stopFirstPendingAnimation stops the
   * animation through it.
   */
  private UploadingViewHolder sendingHolder;
  private final RecyclerView recyclerView;
  /**
   * Its current height is copied onto the bottom padding row each time that row is bound.
   */
  private final View bottomPaddingView;

  /**
   * Constructor
   *
   * @param conversation representing active conversation
   */
  public ConversationAdapter(Conversation conversation,
      ConversationActionListener actionListener, RecyclerView recyclerView,
      UnheardMessagePlayer audioPlayer, View bottomPaddingView) {
    this.conversation = conversation;
    this.actionListener = actionListener;
    this.audioPlayer = audioPlayer;
    this.recyclerView = recyclerView;
    this.bottomPaddingView = bottomPaddingView;
  }

  /**
   * Rebinds index 0, the row addItems reserves for the placeholder.
   */
  public void refreshHeader() {
    notifyItemChanged(0);
  }

  /**
   * Add conversation items to existing items
   *
   * @param newItems to add
   */
  public void addItems(List<AdapterItem> newItems, boolean insertAtTop) {
    // Example: 10 rows and insertAtTop with 3 new items inserts at index 1 and notifies range (1,
    // 3); without insertAtTop the items are appended and range (10, 3) is notified.
    int position = items.size();
    int itemCount = newItems.size();
    // An empty list first gets the placeholder at index 0, counted in the notified range. That
    // also keeps addAll(1, ...) below in bounds, since it needs at least one row.
    if (items.size() == 0) {
      // New conversation
      PlaceholderItem item = new PlaceholderItem();
      items.add(0, item);
      itemCount++;
    }
    if (insertAtTop) {
      items.addAll(1, newItems);
      // On a first fill the old size is 0, so the range starts at 0 and covers the placeholder.
      // Example: 5 new items give range (0, 6).
      position = Math.min(position, 1);
    } else {
      items.addAll(newItems);
    }
    notifyItemRangeInserted(position, itemCount);
  }

  /**
   * Returns the first MessageItem in list order, which is the newest message under the order
   * insertMessage keeps, or null when the list holds no message rows.
   */
  public MessageItem getFirstMessageItem() {
    if (items.size() > 0) {
      for (AdapterItem item : items) {
        if (item instanceof MessageItem) {
          return (MessageItem) item;
        }
      }
    }
    return null;
  }

  public void updateMessage(Message message) {
    // A fresh MessageItem wrapping the message is used as the lookup key, so finding the row
    // depends on MessageItem's equals; the found row is replaced by this new wrapper and redrawn,
    // and an unknown message is ignored.
    MessageItem oldItem = new MessageItem();
    oldItem.setMessage(message);
    int position = items.indexOf(oldItem);
    if (position >= 0) {
      items.set(position, oldItem);
      notifyItemChanged(position);
    }
  }

  /**
   * A received message that was stored or changed: its row is redrawn, or added in time order
   * when the thread does not show it yet.
   */
  public void refreshReceiverMessage(Message message) {
    MessageItem item = new MessageItem();
    item.setMessage(message);
    if (items.contains(item)) {
      updateMessage(message);
    } else {
      insertMessage(message);
    }
  }

  public void removeMessage(Message message) {
    // Same equality-based lookup as updateMessage; remove(Object) drops the first equal row, the
    // one whose index was found, so the removal notice matches the change.
    MessageItem oldItem = new MessageItem();
    oldItem.setMessage(message);
    int position = items.indexOf(oldItem);
    if (position >= 0) {
      items.remove(oldItem);
      notifyItemRemoved(position);
    }
  }

  /**
   * Appends a label carrying the last row's message time, only when the last row is a message, so
   * calling it twice in a row adds one label.
   */
  public void addDateHeaderAtEnd() {
    if (items.size() > 0) {
      AdapterItem lastItem = items.get(items.size() - 1);
      if (lastItem instanceof MessageItem) {
        LabelItem item = new LabelItem();
        item.setValue(((MessageItem) lastItem).getMessage().getMessageTime());
        items.add(item);
        notifyItemInserted(items.size() - 1);
      }
    }
  }

  /**
   * Walks from index 0 and places the message before the first message row whose time is not later
   * than its own, which keeps messages newest first when the list is already in that order.
   */
  public void insertMessage(Message message) {
    boolean messageInserted = false;
    for (AdapterItem newItem : items) {
      if (newItem instanceof MessageItem) {
        long oldMessageDate = TimeFormatter
            .parseTimeStamp(((MessageItem) newItem).getMessage().getMessageTime()).getTime();
        long receivedMessageDate = TimeFormatter.parseTimeStamp(message.getMessageTime()).getTime();
        // Equal timestamps count as older, so a message with the same time as an existing one goes
        // in front of it.
        if (oldMessageDate <= receivedMessageDate) {
          int index = items.indexOf(newItem);
          // A gap of 600000 ms or more between the new message and the older one adds a label.
          // Example: an existing message at t and a new one at t plus 15 minutes differ by 900000
          // ms, so a label is added; a 5 minute gap (300000 ms) adds none.
          if ((Math.abs(oldMessageDate - receivedMessageDate) >= 600000)) {
            LabelItem labelItem = new LabelItem();
            labelItem.setValue(message.getMessageTime());
            items.add(index, labelItem);
            notifyItemInserted(index);
          }
          // The message row is added at the same index as the label, which pushes the label one
          // place down, so the label sits between the new message and the older one.
          MessageItem item = new MessageItem();
          item.setMessage(message);
          items.add(index, item);
          notifyItemInserted(index);
          messageInserted = true;
          // The list was changed inside the for-each loop, so the loop must stop here; going on
          // would make the iterator throw ConcurrentModificationException.
          break;
        }
      }
    }
    // No older message found, insert at the oldest end
    if (!messageInserted) {
      // Here the label goes at the end and the message then takes that index, so the message comes
      // just before the closing label. Two insert notices are sent at the same index to match.
      int index = items.size();
      LabelItem labelItem = new LabelItem();
      labelItem.setValue(message.getMessageTime());
      items.add(index, labelItem);
      notifyItemInserted(index);
      MessageItem item = new MessageItem();
      item.setMessage(message);
      items.add(index, item);
      notifyItemInserted(index);
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Maps the row's item kind to a layout type. Message rows (kind 1) are sorted further below,
    // kind 0 becomes 6, kind 3 becomes 22, and any other kind becomes the bottom padding type 18.
    switch (items.get(position).getViewType()) {
      case 1: {
        // Handle various types of message
        Message message = getMessageAt(position);
        // SMS and MMS rows are decided before any other check: 21 when received and 17 when sent,
        // whatever their status.
        if (message instanceof SmsMessage) {
          return message.isReceived() ? 21 : 17;
        } else if (message.isDeletedMessage()) {
          return 23;
        } else if (message.isInviteeAnnouncementMessage()) {
          return 16;
        }

        // The checks run in order: control message first, then WAITING, then UPLOADING, then sent
        // or received. A WAITING control message is therefore type 4, and a WAITING message that
        // is not text gets 2.
        if (MessageHelper.isControlMessage(message)) {
          return 4;
        } else if (MessageProcessingStatus.WAITING == message.getMessageProcessingStatus()) {
          return (message.isTextMessage()) ? 19 : 2;
        } else if (MessageProcessingStatus.UPLOADING == message.getMessageProcessingStatus()) {
          // Example: an uploading message whose first attachment is a video gets 14, one with a
          // web link gets 9, and any other gets 3.
          return pickViewType(message, 3, 14, 15, 9);
        } else {
          if (message.isSent()) {
            return message.isTextMessage() ? 19
                : pickViewType(message, 0, 12, 11, 7);
          } else if (message.isReceived()) {
            return message.isTextMessage() ? 20
                : pickViewType(message, 1, 10, 11, 8);
          }
        }
        // Reached when a message is neither sent nor received after the status checks; the message
        // is logged as JSON and -1 is returned.
        Logger2.error(new RuntimeException("# no view type we known of for this message: "
            + JsonUtils.getGson().toJson(message)));
        return -1;
      }
      case 0:
        return 6;
      case 3:
        return 22;
    }
    return 18;
  }

  /**
   * Only the first attachment decides the type: WEBLINK gives richLinkView, VIDEO or IMAGE gives
   * mediaPortrait, and no attachments, an empty list or any other type gives textMessage. Example:
   * a sent message with an image first gives 12.
   */
  private int pickViewType(Message message, int textMessage, int mediaPortrait, int mediaLandscape,
      int richLinkView) {
    if (message.hasAttachments()) {
      List<Attachment> attachments = message.getAttachments().getItems();
      if (attachments != null && attachments.size() > 0) {
        Attachment attachment = attachments.get(0);
        if (attachment.getAttachmentType() == Attachment.AttachmentType.WEBLINK) {
          return richLinkView;
        } else if (attachment.getAttachmentType() == Attachment.AttachmentType.VIDEO
            || attachment.getAttachmentType() == Attachment.AttachmentType.IMAGE) {
          return mediaPortrait;
        }
      }
    }
    return textMessage;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Each case inflates one layout and wraps it in the holder class that bindMessage casts to for
    // that type. Types 6 and 22 share DateHeaderViewHolder, 14 and 15 share AttachmentViewHolder,
    // and any type without a case, including -1, gets null.
    switch (viewType) {
      case 18: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.padding_bottom, parent, false);
        return new EmptyMessageViewHolder(msgView);
      }
      case 0: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.sent_conversation_item, parent, false);
        return new AudioViewHolder(msgView);
      }

      case 1: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.receive_conversation_item, parent, false);
        return new AudioMessageViewHolder2(msgView);
      }

      case 2: {
        View view = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.being_sent_layout, parent, false);
        return new UploadingViewHolder(view);
      }

      case 3: {
        View view = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.sent_conversation_item, parent, false);
        return new AudioMessageViewHolder(view);
      }

      case 5: {
        View itemView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.unsupported_message_item, parent, false);
        return new UnsupportedViewHolder(itemView);
      }

      case 7: {
        View itemView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.sent_conversation_web_link_item, parent, false);
        return new SentLinkViewHolder(itemView);
      }

      case 8: {
        View itemView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.receive_conversation_web_link_item, parent, false);
        return new ReceivedLinkViewHolder(itemView);
      }

      case 9: {
        View itemView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.sent_conversation_web_link_item, parent, false);
        return new RichLinkViewHolder(itemView);
      }

      case 6: {
        View headerView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.conversation_details_date_header_item, parent, false);
        return new DateHeaderViewHolder(headerView);
      }

      case 10: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.receive_conversation_media_portrait_item, parent, false);
        return new PhotoMessageViewHolder(msgView);
      }

      case 11: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.receive_conversation_media_land_item, parent, false);
        return new PhotoMessageViewHolder(msgView);
      }

      case 12: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.sent_conversation_media_portrait_item, parent, false);
        return new MediaViewHolder(msgView);
      }

      case 14:
      case 15: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.sent_conversation_media_portrait_item, parent, false);
        return new AttachmentViewHolder(msgView);
      }

      case 13: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.sent_conversation_media_land_item, parent, false);
        return new MediaViewHolder(msgView);
      }

      case 4: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.group_control_message_item, parent, false);
        return new ControlMessageViewHolder(msgView);
      }

      case 16: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.conversation_list_item_announce, parent, false);
        return new AnnouncementViewHolder(msgView);
      }

      case 19: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.sent_pop_text_message_item, parent, false);
        return new TextMessageViewHolder(msgView);
      }

      case 20: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.received_pop_text_message_item, parent, false);
        return new TextMessageViewHolder2(msgView);
      }

      case 17: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.sent_sms_list_item, parent, false);
        return new SentSmsViewHolder(msgView);
      }

      case 21: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.received_sms_list_item, parent, false);
        return new ReceivedSmsViewHolder(msgView);
      }

      case 22: {
        View headerView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.conversation_details_date_header_item, parent, false);
        return new DateHeaderViewHolder(headerView);
      }

      case 23: {
        View msgView = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.receiver_message_deleted, parent, false);
        return new PlainViewHolder(msgView);
      }
    }
    return null;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    // Switches on the item kind rather than the numeric view type. Kind 0 rows are cast to
    // DateItem and kind 3 rows to LabelItem, and every other non-message kind is treated as the
    // bottom padding row.
    switch (items.get(position).getViewType()) {
      case 1:
        bindMessage(holder, position);
        break;
      case 0:
        bindDateHeader(position, holder);
        break;
      case 3:
        bindHeader(position, holder);
        break;
      default:
        bindBottomPaddingHolder(holder);
        break;
    }
  }

  /**
   * The row copies bottomPaddingView's height at bind time; before that view has been laid out its
   * height is 0.
   */
  private void bindBottomPaddingHolder(RecyclerView.ViewHolder holder) {
    EmptyMessageViewHolder viewHolder = (EmptyMessageViewHolder) holder;
    ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
    layoutParams.height = bottomPaddingView.getHeight();
  }

  private void bindMessage(RecyclerView.ViewHolder holder, final int position) {
    MessageItem messageItem = (MessageItem) items.get(position);
    Message message = getMessageAt(position);
    // Sender names start visible in group threads and hidden in one-to-one threads; the checks
    // below may change this only in groups.
    boolean isConsecutiveSender = conversation.isGroup();
    if (getItemCount() > position) {
      if (conversation.isGroup() && items.get(position) instanceof MessageItem) {
        int pos = position + 1;
        // The row at position + 1 is the older neighbour under the newest-first order;
        // getMessageAt gives null for a header or the placeholder, and then the starting value
        // stands.
        Message nextMessage = pos < getItemCount() ? getMessageAt(pos) : null;
        if (nextMessage != null) {
          // With a null type and a non-empty id, the name shows when the older neighbour has a
          // different sender. With an empty id, the name shows when the neighbour was not sent by
          // the current user. Any other message keeps the group default.
          if (message.getType() == null
              && !message.getMessageId().equalsIgnoreCase("")) {
            isConsecutiveSender = !nextMessage.getSenderId().equals(message.getSenderId());
          } else if (message.getMessageId().equalsIgnoreCase("")) {
            isConsecutiveSender = (!nextMessage.getSenderId().equals(UserUtils.getUserId()));
          }
        }
      }
    }
    // Stored in a field before the switch so that applyPadding, called from the branches and
    // binders, can compare it with the type bound just before.
    currentViewType = getItemViewType(position);
    switch (currentViewType) {
      case 14:
      case 15: {
        // Media message being uploaded
        AttachmentViewHolder viewHolder = (AttachmentViewHolder) holder;
        applyPadding(viewHolder.itemView);
        viewHolder.senderName.setVisibility(isConsecutiveSender ? View.VISIBLE : View.GONE);
        // The play icon over the preview shows only when the message has a video attachment; it is
        // set both ways because holders are reused.
        if (message.getAttachments().hasVideoAttachment()) {
          viewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
        } else {
          viewHolder.videoPlayIcon.setVisibility(View.GONE);
        }
        viewHolder.statusLayout.setVisibility(View.VISIBLE);
        viewHolder.attachmentLayout.setVisibility(View.VISIBLE);
        viewHolder.statusText.setText(
            ResourceUtils.getFormattedString(R.string.message_status_sending));
        viewHolder.statusImage.setBackgroundResource(R.drawable.sending);
        viewHolder.countText.setVisibility(View.GONE);
        // A failed preview is logged and the row stays with its sending status, so one bad
        // attachment does not stop the list from binding.
        try {
          messageRenderer.loadAttachmentPreview(viewHolder.selectedPhoto, message,
              viewHolder.imageParent, recyclerView);
        } catch (Exception e) {
          Logger2.warn(e, "Failed to render message");
        }
        break;
      }
      case 12:
      case 13:
        bindSentMedia(holder, new SenderMessage(message), isConsecutiveSender);
        break;
      case 10:
      case 11:
        bindReceivedMedia(holder, new ReceiverMessage(message), isConsecutiveSender);
        break;
      case 3: {
        // Audio message being uploaded
        AudioMessageViewHolder viewHolder = (AudioMessageViewHolder) holder;
        viewHolder.durationText.setText(message.getDuration());
        viewHolder.senderName.setVisibility(isConsecutiveSender ? View.VISIBLE : View.GONE);
        viewHolder.playbackLayout.setVisibility(View.VISIBLE);
        viewHolder.deliveryStatusText.setText(
            ResourceUtils.getFormattedString(R.string.message_status_sending));
        viewHolder.statusImage.setBackgroundResource(R.drawable.sending);
        viewHolder.sentStatusLayout.setVisibility(View.VISIBLE);
        // The uploading audio row always shows the current user's own profile image, drawn at half
        // opacity.
        ProfileImageLoader.getInstance()
            .loadProfileImage(viewHolder.profileImage, MediaUrls.profileImageUrl(UserUtils.getUserId()), false,
                conversation.getName(), CircleImageView.Size.SMALL.getSizeDp(), true);
        viewHolder.profileImage.setAlpha(0.5f);
        viewHolder.profileImage.invalidate();
        applyPadding(viewHolder.itemView);
        break;
      }
      case 17: {
        SentSmsViewHolder viewHolder = (SentSmsViewHolder) holder;
        applyPadding(viewHolder.itemView);
        bindSentSms(message, viewHolder);
        break;
      }
      case 21: {
        ReceivedSmsViewHolder viewHolder = (ReceivedSmsViewHolder) holder;
        applyPadding(viewHolder.itemView);
        bindReceivedSms(message, viewHolder);
        break;
      }
      case 19: {
        TextMessageViewHolder viewHolder = (TextMessageViewHolder) holder;
        applyPadding(viewHolder.itemView);
        bindSentText(message, viewHolder, isConsecutiveSender);
        break;
      }
      case 20: {
        TextMessageViewHolder2 viewHolder = (TextMessageViewHolder2) holder;
        applyPadding(viewHolder.itemView);
        bindReceivedText(message, viewHolder, isConsecutiveSender);
        break;
      }
      case 0: {
        SenderMessage senderMessage = new SenderMessage(message);
        bindSentAudio(holder, senderMessage, isConsecutiveSender);
        break;
      }
      case 1: {
        bindReceivedAudio(holder, message, isConsecutiveSender);
        break;
      }
      case 2: {
        UploadingViewHolder viewHolder = (UploadingViewHolder) holder;
        applyPadding(viewHolder.itemView);
        ProfileImageLoader.getInstance()
            .loadProfileImage(viewHolder.profileImage, MediaUrls.profileImageUrl(UserUtils.getUserId()), false,
                conversation.getName(), CircleImageView.Size.SMALL.getSizeDp(), true);
        // messageItem is already a MessageItem; the animation itself is started only once per
        // message, as described in startSendAnimation.
        startSendAnimation((UploadingViewHolder) holder, (MessageItem) messageItem);
        break;
      }
      case 4: {
        ControlMessageViewHolder viewHolder = (ControlMessageViewHolder) holder;
        applyPadding(viewHolder.itemView);
        viewHolder.controlMessageText.setText(MessageHelper.getControlMessageText(message));
        // Mark the control message as heard once it is shown
        if (!message.isHeard()) {
          ReceiverEventDispatcher.dispatch(new HeardMessageReceiver(null), new ReceiverMessage(message));
        }
        break;
      }
      case 7: {
        SentLinkViewHolder viewHolder = (SentLinkViewHolder) holder;
        bindSentLinkPreview(viewHolder, new SenderMessage(message));
        break;
      }
      case 8: {
        ReceivedLinkViewHolder viewHolder = (ReceivedLinkViewHolder) holder;
        bindReceivedLinkPreview(viewHolder, new ReceiverMessage(message));
        break;
      }
      case 9: {
        RichLinkViewHolder viewHolder = (RichLinkViewHolder) holder;
        viewHolder.statusImage.setBackgroundResource(R.drawable.sending);
        applyPadding(viewHolder.itemView);
        try {
          messageRenderer.bindRichLinkPreview(viewHolder.richLinkView, message);
        } catch (Exception e) {
          Logger2.warn(e, "Failed to render message");
        }
        break;
      }
      case 5: {
        UnsupportedViewHolder viewHolder = (UnsupportedViewHolder) holder;
        applyPadding(viewHolder.itemView);
        // Unsupported rows open the app's store listing when tapped.
        viewHolder.unsupportedLayout
            .setOnClickListener(ConversationAdapter::onRateClick);
        break;
      }
      case 16: {
        AnnouncementViewHolder viewHolder = (AnnouncementViewHolder) holder;
        bindAnnouncement(message, viewHolder);
        break;
      }
      case 23: {
        PlainViewHolder viewHolder = (PlainViewHolder) holder;
        applyPadding(viewHolder.itemView);
        break;
      }
      default:
        break;
    }
    // Updated after every message bind, so the next row bound is padded against this one's type.
    previousViewType = currentViewType;
  }

  private static void onRateClick(View v) {
    openPlayStore();
  }

  /**
   * Binding a received text marks it heard through TalkUtils, so scrolling past a text counts as
   * reading it.
   */
  private void bindReceivedText(Message message, TextMessageViewHolder2 viewHolder, boolean isConsecutiveSender) {
    viewHolder.textMessageText.setText(message.getText());
    viewHolder.receiverName.setVisibility(isConsecutiveSender ? View.VISIBLE : View.GONE);
    viewHolder.receiverName.setText(PhoneContactHelper.getDisplayName(message.getSenderId()));
    TalkUtils.markMessageHeard(message, conversation);
  }

  private void bindSentText(Message message, TextMessageViewHolder viewHolder, boolean isConsecutiveSender) {
    viewHolder.messageText.setText(message.getText());
    viewHolder.senderName.setVisibility(isConsecutiveSender ? View.VISIBLE : View.GONE);
    messageRenderer.setSenderStatus(new SenderMessage(message), viewHolder.deliveryStatusText,
        viewHolder.statusImage);
  }

  private void bindSentSms(Message message, SentSmsViewHolder viewHolder) {
    if (message instanceof MmsMessage) {
      renderMms(viewHolder.messageText.getContext(), (MmsMessage) message, viewHolder.messageText, viewHolder.mmsImages);
    } else {
      viewHolder.messageText.setVisibility(View.VISIBLE);
      // The reused holder may still hold views from an earlier MMS bind, so they are removed and
      // hidden before plain text is shown.
      viewHolder.mmsImages.removeAllViews();
      viewHolder.mmsImages.setVisibility(View.GONE);
      viewHolder.messageText.setText(message.getText());
    }
  }

  /**
   * The parts are rebuilt on every bind: the old child views are cleared, the message is replaced
   * by the one loadMmsImages returns, and each part becomes a TextView for TEXT parts or an
   * ImageView of its bitmap for any other part.
   */
  private void renderMms(Context context, MmsMessage message, TextView messageText, LinearLayout mmsImages) {
    messageText.setVisibility(View.GONE);
    mmsImages.removeAllViews();
    mmsImages.setVisibility(View.VISIBLE);
    message = MessageListLoader.loadMmsImages(context, message);
    for (MessagePart part : message.getParts()) {
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      if (part.getType() == MessagePart.PartType.TEXT) {
        TextView textView = new TextView(context);
        textView.setText(part.getText());
        mmsImages.addView(textView, layoutParams);
      } else {
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(part.getBitmap());
        mmsImages.addView(imageView, layoutParams);
      }
    }
  }

  private void bindReceivedSms(Message message, ReceivedSmsViewHolder viewHolder) {
    if (message instanceof MmsMessage) {
      renderMms(viewHolder.messageText.getContext(), (MmsMessage) message, viewHolder.messageText, viewHolder.mmsImages);
    } else {
      viewHolder.messageText.setVisibility(View.VISIBLE);
      // Same reset as bindSentSms, so a reused holder drops any MMS part views before showing
      // plain text.
      viewHolder.mmsImages.removeAllViews();
      viewHolder.mmsImages.setVisibility(View.GONE);
      viewHolder.messageText.setText(message.getText());
    }
  }

  private void bindReceivedMedia(RecyclerView.ViewHolder holder, ReceiverMessage message,
      boolean isConsecutiveSender) {
    PhotoMessageViewHolder viewHolder = (PhotoMessageViewHolder) holder;
    viewHolder.receiverName.setVisibility(isConsecutiveSender ? View.VISIBLE : View.GONE);

    viewHolder.receiverName.setText(PhoneContactHelper.getDisplayName(message.getSenderId()));
    applyPadding(viewHolder.itemView);

    if (message.getAttachments().hasVideoAttachment()) {
      viewHolder.inlineVideoPlay.setVisibility(View.VISIBLE);
    } else {
      viewHolder.inlineVideoPlay.setVisibility(View.GONE);
    }
    // Received media rows show the message time in the attachment status line instead of a
    // delivery state.
    viewHolder.attachmentStatus.setText(TimeFormatter.formatTime(message.getMessageTime()));
    messageRenderer.bindReceiverPhoto(viewHolder, message, conversation, recyclerView);
    // Tapping the photo passes the message to the action listener.
    viewHolder.selectedPhoto.setOnClickListener((v) -> onReceiverClick(message, v));
  }

  private void onReceiverClick(ReceiverMessage message, View v) {
    actionListener.onMessageClicked(message);
  }

  private void bindSentMedia(RecyclerView.ViewHolder holder, SenderMessage message,
      boolean isConsecutiveSender) {
    MediaViewHolder viewHolder = (MediaViewHolder) holder;
    applyPadding(viewHolder.itemView);
    viewHolder.senderName.setVisibility(isConsecutiveSender ? View.VISIBLE : View.GONE);

    if (message.getAttachments().hasVideoAttachment()) {
      viewHolder.videoPlayButton.setVisibility(View.VISIBLE);
    } else {
      viewHolder.videoPlayButton.setVisibility(View.GONE);
    }
    // The count label is made visible here and then set again below from the attachment count, so
    // a single attachment ends up hidden.
    viewHolder.countText.setVisibility(View.VISIBLE);
    // Type 12 is chosen only when the first attachment is an image or video, so index 0 exists
    // here. Its local file is loaded, and the video flag follows the attachment type.
    Attachment attachment = ((Attachment) message.getAttachments().getItems().get(0));
    File file = MediaStorage.getAttachmentFile(attachment);
    messageRenderer
        .loadLocalFileImage(file, viewHolder.photo, viewHolder.imageParent,
            attachment.getAttachmentType() == Attachment.AttachmentType.VIDEO, recyclerView);
    // The count text appears only for two or more attachments, with the string built by
    // countAttachments.
    if (message.getAttachments().getItems().size() > 1) {
      viewHolder.countText.setVisibility(View.VISIBLE);
      String displayString = messageRenderer.countAttachments(message);
      viewHolder.countText.setText(displayString);
    } else {
      viewHolder.countText.setVisibility(View.GONE);
    }
    bindSenderStatus(viewHolder.statusText, viewHolder.statusImage, message);
    viewHolder.photo.setOnClickListener((v) -> onSenderClick(message, v));
  }

  private void onSenderClick(SenderMessage message, View v) {
    actionListener.onMessageClicked(message);
  }

  private void bindReceivedLinkPreview(ReceivedLinkViewHolder viewHolder, ReceiverMessage message) {
    List<Attachment> attachments = message.getAttachments().getItems();
    Attachment attachment = attachments.get(0);
    applyPadding(viewHolder.itemView);
    String url = attachment.getUrl();
    // Both callbacks are empty, so a preview that fails to load is not reported from here.
    viewHolder.linkPreview.loadPreview(url, new LinkLoadCallback() {
      @Override
      public void onLoaded(boolean b) {
      }

      @Override
      public void onError(Exception e) {
      }
    }, false);

    // Mark the message as heard once it is shown
    if (!message.isHeard()) {
      ReceiverEventDispatcher.dispatch(new HeardMessageReceiver(null), new ReceiverMessage(message));
    }
    String messageTime = TimeFormatter.formatTime(message.getMessageTime());
    viewHolder.receivedTimeText.setText(messageTime);
  }

  private void bindSentLinkPreview(SentLinkViewHolder viewHolder, SenderMessage message) {
    List<Attachment> attachments = message.getAttachments().getItems();
    Attachment attachment = attachments.get(0);
    String url = attachment.getUrl();
    applyPadding(viewHolder.itemView);
    viewHolder.linkPreview.loadPreview(url, new LinkLoadCallback() {
      @Override
      public void onLoaded(boolean b) {
      }

      @Override
      public void onError(Exception e) {
      }
    }, true);
    bindSenderStatus(viewHolder.deliveryStatusText, viewHolder.statusImage, message);
  }

  /**
   * States before sending (awaiting confirmation, created, media upload failed or done, send
   * started) show an empty status and the sending icon. SENT, DELIVERED_ACKNOWLEDGED and
   * HEARD_ACKNOWLEDGED show a time. Any other state is logged and the views are left unchanged.
   */
  private void bindSenderStatus(TextView statusText, ImageView statusImage, SenderMessage message) {
    if (message.getState() != SenderMessageState.AWAITING_USER_CONFIRMATION
        && message.getState() != SenderMessageState.CREATED
        && message.getState() != SenderMessageState.MEDIA_FILES_UPLOAD_FAILED
        && message.getState() != SenderMessageState.MEDIA_FILES_UPLOADED
        && message.getState() != SenderMessageState.SEND_INITIATED) {
      if (message.getState() == SenderMessageState.SENT) {
        statusText.setText(ResourceUtils.getFormattedString(R.string.sent_status,
            TimeFormatter.formatTime(message.getMessageTime())));
        statusImage.setBackgroundResource(R.drawable.sent);
      } else if (message.getState() == SenderMessageState.DELIVERED_ACKNOWLEDGED) {
        statusText.setText(ResourceUtils.getFormattedString(R.string.delivered_status,
            TimeFormatter.formatTime(message.getMessageTime())));
        statusImage.setBackgroundResource(R.drawable.delivered);
      } else if (message.getState() == SenderMessageState.HEARD_ACKNOWLEDGED) {
        // A heard message shows the time it was opened, or falls back to its message time when no
        // opened time is set.
        if (message.getOpenedTimeStamp() != null) {
          statusText.setText(ResourceUtils.getFormattedString(R.string.open_status,
              TimeFormatter.formatTime(message.getOpenedTimeStamp())));
        } else {
          statusText.setText(ResourceUtils.getFormattedString(R.string.open_status,
              TimeFormatter.formatTime(message.getMessageTime())));
        }
        statusImage.setBackgroundResource(R.drawable.read);
      } else {
        Logger2.error(new RuntimeException("invalid sender message state"));
      }
    } else {
      // Message is not sent yet
      statusText.setText("");
      statusImage.setBackgroundResource(R.drawable.sending);
    }
  }

  private void bindSentAudio(RecyclerView.ViewHolder holder, SenderMessage message,
      boolean isConsecutiveSender) {
    AudioViewHolder viewHolder = (AudioViewHolder) holder;
    applyPadding(viewHolder.itemView);
    // A conversation that cannot be reached gets its audio row restyled like a sent text bubble,
    // with the status icon and text hidden.
    if (!TalkUtils.isConversationReachable(conversation)) {
      setSentMediaAsText(viewHolder);
    }
    ProfileImageLoader.getInstance()
        .loadProfileImage(viewHolder.profileImage, MediaUrls.profileImageUrl(UserUtils.getUserId()), false,
            conversation.getName(), CircleImageView.Size.SMALL.getSizeDp(), true);

    // Spinner hidden, play icon shown and waveform hidden by default; the steps below show the
    // waveform when it is cached and switch the icon to pause when this row is playing.
    viewHolder.durationText.setText(message.getDuration());
    viewHolder.loadingBar.setVisibility(View.GONE);
    viewHolder.playButton.setVisibility(View.VISIBLE);
    viewHolder.playButton.setImageResource(R.drawable.play_read);
    viewHolder.senderNameText.setVisibility(isConsecutiveSender ? View.VISIBLE : View.GONE);
    viewHolder.waveformView.setVisibility(View.GONE);
    if (message.isAudioMessage()) {
      // The transcript load is synchronous, so the cache entry exists, if the load succeeded,
      // before bindSenderTranscript reads the same map.
      final TranscriptedData transcript = transcripts.get(message.getMessageId());
      if (message.isTranscriptedMessage() && transcript == null) {
        loadTranscript(viewHolder.getAdapterPosition(), message);
      }
      messageRenderer.bindSenderTranscript(message, viewHolder, transcripts, conversation);

      // A cached waveform is drawn at once; otherwise it is decoded in the background and the row
      // is refreshed when done, and this bind keeps it hidden.
      SoundFile soundFile = soundFiles.get(message.getMessageId());
      if (soundFile != null) {
        viewHolder.waveformView.setVisibility(View.VISIBLE);
        viewHolder.waveformView.setSoundFile(soundFile);
        viewHolder.waveformView.setWaveColor(ResourceUtils.getColor(R.color.wave_sent));
      } else {
        loadWaveform(viewHolder.getAdapterPosition(), message);
      }
    }
    // The pause icon needs both that this row is the tapped one and that the player is playing
    // this message; either one alone leaves the play icon.
    if (playingPosition == holder.getAdapterPosition()) {
      if (isPlayingMessage(message)) {
        viewHolder.playButton.setImageResource(R.drawable.pause);
      } else {
        viewHolder.playButton.setImageResource(R.drawable.play_read);
      }
    }
    messageRenderer.bindSenderMessage(message, viewHolder, conversation);
    // Tapping the profile and playback area sends the toggle through TaskRunner.post instead of
    // running it in the click handler.
    viewHolder.audioProfileLayout.setOnClickListener((v) -> onSentAudioClick(viewHolder, message, holder, v));
  }

  private void onSentAudioClick(AudioViewHolder viewHolder, SenderMessage message,
      RecyclerView.ViewHolder holder, View v) {
    TaskRunner.post("# onClick", () -> toggleSentAudio(viewHolder, message, holder));
  }

  private void toggleSentAudio(AudioViewHolder viewHolder, SenderMessage message,
      RecyclerView.ViewHolder holder) {
    // A non-null tag on the play button sends the tap down the download path. The tag is cleared
    // first, so the next tap goes to playback instead of downloading again.
    if (viewHolder.playButton.getTag() != null) {
      // Show the loading state while the audio file is downloaded
      viewHolder.playButton.setTag(null);
      viewHolder.loadingBar.setVisibility(View.VISIBLE);
      viewHolder.playButton.setVisibility(View.GONE);
      TaskRunner.execute("download audio file", () -> onSentAudioPlayed(message, viewHolder));
    } else {
      try {
        // Records the tapped row before any branch; when another row was playing, the player's
        // resume is called and that row is rebound so its icon goes back from pause.
        previousPlayingPosition = playingPosition;
        playingPosition = holder.getAdapterPosition();
        playingHolder = viewHolder;
        if (playingPosition != previousPlayingPosition && previousPlayingPosition != -1) {
          audioPlayer.resume();
          notifyItemChanged(previousPlayingPosition);
        }
        // In handset mode the adapter passes playback to the listener and changes neither the icon
        // nor the queue itself.
        if (AppContextHolder.get(PreferenceKeys.audioProfile)
            .getAudioMode() == AudioMode.HANDSET) {
          actionListener.onPlayInHandset(message);
        } else {
          if (isPlayingMessage(message)) {
            // If the audio was already playing and we tapped on play button it means
            // we intend to stop the playback
            viewHolder.playButton.setImageResource(R.drawable.play_read);
            audioPlayer.stop();
          } else {
            // Enqueues this message only when the queue is empty, then shows pause and clears the
            // queue.
            if (!audioPlayer.hasQueuedItems()) {
              audioPlayer.enqueue(AudioFileManager.getInstance().toAudioItem(message));
            }
            viewHolder.playButton.setImageResource(R.drawable.pause);
            audioPlayer.clearQueue();
          }
        }
      } catch (Exception e) {
        Logger2.warn(e, "Media player failed to start/stop");
        // On error rebind the item to reset its state
        notifyItemChanged(holder.getAdapterPosition());
      }
    }
  }

  private void onSentAudioPlayed(SenderMessage message, AudioViewHolder viewHolder) {
    // Runs on a TaskRunner.execute task. The file is fetched for its side effect and the returned
    // file is not used; the row is then rebound through TaskRunner.post.
    AudioFileManager.getInstance().getAudioFile(message);
    TaskRunner.post("update spinner to playbtn", () -> updateSentAudioStatus(message, viewHolder));
  }

  private void updateSentAudioStatus(SenderMessage message, AudioViewHolder viewHolder) {
    messageRenderer.bindSenderAudio(message, viewHolder);
  }

  /**
   * Uses the type of the row being bound against the row bound just before it: a change gives 10
   * dp of bottom padding, the same type gives none. Example: a text row (19) bound after an audio
   * row (0) gets 10 dp.
   */
  private void applyPadding(View view) {
    if (currentViewType != previousViewType) {
      view.setPadding(0, 0, 0, (int) ResourceUtils.dpToPxFloat(10));
    } else {
      view.setPadding(0, 0, 0, 0);
    }
  }

  private void setSentMediaAsText(AudioViewHolder viewHolder) {
    viewHolder.playbackLayout
        .setBackground(ResourceUtils.getDrawable(R.drawable.sent_pop_text_list_item_background));
    viewHolder.transcriptText.setTextColor(ResourceUtils.getColor(R.color.sent_sms_text));
    viewHolder.durationText.setTextColor(ResourceUtils.getColor(R.color.sent_sms_text));
    viewHolder.statusImage.setVisibility(View.GONE);
    viewHolder.deliveryStatusText.setVisibility(View.GONE);
  }

  private void bindReceivedAudio(RecyclerView.ViewHolder holder, Message message,
      boolean isConsecutiveSender) {
    ReceiverMessage receiverMessage = new ReceiverMessage(message);
    AudioMessageViewHolder2 viewHolder = (AudioMessageViewHolder2) holder;
    applyPadding(viewHolder.itemView);
    // Group threads show the sender's contact image; one-to-one threads use the conversation's
    // image.
    String profileImageUrl = conversation.isGroup()
        ? PhoneContactHelper.getContactImageUrl(receiverMessage.getSenderId())
        : conversation.getImageUrl();
    ProfileImageLoader.getInstance()
        .loadProfileImage(viewHolder.profileImage, profileImageUrl, false, conversation.getName(),
            CircleImageView.Size.SMALL.getSizeDp(), true);
    viewHolder.durationText.setText(receiverMessage.getDuration());
    // Bind received audio
    String messageTime = TimeFormatter.formatTime(receiverMessage.getMessageTime());
    viewHolder.receivedTimeText.setText(messageTime);
    String name = PhoneContactHelper
        .getDisplayName(receiverMessage.getSenderId());
    // Only the first word of the display name is shown. Example: "Ann Lee" shows "Ann"; an empty
    // name gives "", because splitting "" yields one empty string.
    viewHolder.receiverName.setText(name.split(" ")[0]);
    viewHolder.receiverName.setVisibility(isConsecutiveSender ? View.VISIBLE : View.GONE);

    // Hidden by default; bindReceivedWaveform shows it only when a decoded waveform is cached.
    viewHolder.waveform.setVisibility(View.GONE);
    if (receiverMessage.isAudioMessage()) {
      bindReceivedWaveform(message, receiverMessage, viewHolder);
      viewHolder.audioProfileLayout.setVisibility(View.VISIBLE);

      viewHolder.receivedTimeText.setText(TimeFormatter.formatTime(receiverMessage.getMessageTime()));
      messageRenderer.bindReceiverAudio(receiverMessage, viewHolder, conversation);

      // As in bindSentAudio, the transcript is loaded synchronously before bindReceiverTranscript
      // reads the cache.
      final TranscriptedData transcript = transcripts.get(message.getMessageId());
      if (message.isTranscriptedMessage() && transcript == null) {
        loadTranscript(viewHolder.getAdapterPosition(), message);
      }
      messageRenderer.bindReceiverTranscript(message, viewHolder, transcripts);
      // The pause icon shows only when this row was the last tapped and the player is playing this
      // message; otherwise the renderer picks the play icon from the heard state.
      if (playingPosition == holder.getAdapterPosition()) {
        if (isPlayingMessage(receiverMessage)) {
          viewHolder.playButton.setImageResource(R.drawable.pause);
        } else {
          messageRenderer.setAudioPlayIcon(viewHolder, message.isHeard(), conversation, message);
        }
      }
      viewHolder.audioProfileLayout
          .setOnClickListener(
              (v) -> onReceivedAudioClick(holder, message, receiverMessage, viewHolder, v));
    } else {
      // A received row of type 1 whose message is not audio is logged, and its audio views keep
      // what the steps above set.
      Logger2.error(new RuntimeException("handleReceivedMessage, Not able to handle this case"));
    }
  }

  private void onReceivedAudioClick(RecyclerView.ViewHolder holder, Message message,
      ReceiverMessage receiverMessage,
      AudioMessageViewHolder2 viewHolder, View v) {
    TaskRunner.post("# onClick", () -> playReceivedAudio(holder, message, receiverMessage, viewHolder));
  }

  private void playReceivedAudio(RecyclerView.ViewHolder holder, Message message,
      ReceiverMessage receiverMessage,
      AudioMessageViewHolder2 viewHolder) {
    toggleReceivedAudio(holder, message, receiverMessage, viewHolder);
  }

  private void toggleReceivedAudio(RecyclerView.ViewHolder holder, Message message,
      ReceiverMessage receiverMessage, AudioMessageViewHolder2 viewHolder) {
    try {
      // A non-null tag means the audio is not ready: it is cleared, a spinner replaces the play
      // button, and the download runs on a TaskRunner.execute task.
      if (viewHolder.playButton.getTag() != null) {
        // Show the loading state while the audio file is downloaded
        viewHolder.playButton.setTag(null);
        viewHolder.loadingProgress.setVisibility(View.VISIBLE);
        viewHolder.playButton.setVisibility(View.GONE);
        TaskRunner.execute("download audio file", () -> onReceivedAudioPlayed(receiverMessage, viewHolder));
      } else {
        // An analytics failure is only logged, so it never stops playback.
        try {
          boolean isDownloaded = AudioFileManager.getInstance().isDownloaded(receiverMessage);
          AnalyticsEvents.logAudioMetadata("audio", isDownloaded,
              receiverMessage);
        } catch (Exception e) {
          Logger2.warn(e, "message metadata");
        }

        // Same row switch as toggleSentAudio: the row that was playing before is resumed in the
        // player and rebound.
        previousPlayingPosition = playingPosition;
        playingPosition = holder.getAdapterPosition();
        playingHolder = viewHolder;
        if (playingPosition != previousPlayingPosition && previousPlayingPosition != -1) {
          audioPlayer.resume();
          notifyItemChanged(previousPlayingPosition);
        }
        if (AppContextHolder.get(PreferenceKeys.audioProfile)
            .getAudioMode() == AudioMode.HANDSET) {
          actionListener.onPlayInHandset(message);
        } else {
          if (isPlayingMessage(receiverMessage)) {
            // If the audio was already playing and we tapped on play button it means
            // we intend to stop the playback
            viewHolder.playButton.setImageResource(R.drawable.play_read);
            audioPlayer.stop();
          } else {
            // The heard context is set before enqueueing so the heard event raised for this tap
            // carries "TapToListen".
            conversation.setHeardMessageContext("TapToListen");
            if (!audioPlayer.hasQueuedItems()) {
              audioPlayer.enqueue(AudioFileManager.getInstance().toAudioItem(receiverMessage));
            }
            // An unheard message is reported to the listener and the queue is left as it is; a
            // message already heard has its queue cleared instead.
            if (!message.isHeard()) {
              actionListener.onMessageHeard(message);
            } else {
              audioPlayer.clearQueue();
            }
            // Shows the playing state right away, switching the divider and waveform to the heard
            // colors without waiting for a rebind.
            messageRenderer.showPausedState(viewHolder);
            viewHolder.dividerView
                .setBackgroundColor(ResourceUtils.getColor(R.color.wave_heard_divider));
            viewHolder.waveform.setWaveColor(ResourceUtils.getColor(R.color.wave_heard));
          }
        }
      }
    } catch (Exception e) {
      Logger2.warn(e, "Media player failed to start/stop");
      // On error rebind the item to reset its state
      notifyItemChanged(holder.getAdapterPosition());
    }
  }

  /**
   * Runs on a background task. It fetches the file, then posts the status update, which first
   * checks that the holder still shows this message.
   */
  private void onReceivedAudioPlayed(ReceiverMessage message, AudioMessageViewHolder2 viewHolder) {
    AudioFileManager.getInstance().getAudioFile(message);
    TaskRunner.post("update spinner to playbtn", () -> updateReceivedAudioStatus(message, viewHolder));
  }

  private void updateReceivedAudioStatus(ReceiverMessage message,
      AudioMessageViewHolder2 viewHolder) {
    // The holder may have been rebound to another message while the audio downloaded.
    if (!messageRenderer.isBoundTo(viewHolder, message)) {
      return;
    }
    messageRenderer.bindReceiverAudio(message, viewHolder, conversation);
  }

  private void bindReceivedWaveform(Message message, ReceiverMessage receiverMessage,
      AudioMessageViewHolder2 viewHolder) {
    // A cached waveform is drawn in the received divider color; a cache miss starts a background
    // decode that refreshes the row later.
    SoundFile soundFile = soundFiles.get(message.getMessageId());
    if (soundFile != null) {
      viewHolder.waveform.setVisibility(View.VISIBLE);
      viewHolder.waveform.setSoundFile(soundFile);
      viewHolder.dividerView
          .setBackgroundColor(ResourceUtils.getColor(R.color.wave_received_divider));
      viewHolder.waveform.setWaveColor(ResourceUtils.getColor(R.color.wave_received_divider));
    } else {
      loadWaveform(viewHolder.getAdapterPosition(), receiverMessage);
    }
  }

  /**
   * Does nothing when no player was given. Otherwise it rebinds the last playing row, calls resume
   * on the player and clears all playback tracking to -1.
   */
  public void resetPlayback() {
    Logger2.debug("# resetAllToDefaults");
    if (audioPlayer != null) {
      notifyItemChanged(playingPosition);

      audioPlayer.resume();
      previousPlayingPosition = -1;
      playingPosition = -1;
      playingHolder = null;
    }
  }

  /**
   * Looks only at index 0; getMessageAt gives null when that row is not a message, and a message
   * that is not WAITING, or a missing sendingHolder, also leaves everything as it is.
   */
  public void stopFirstPendingAnimation() {
    try {
      if (CollectionUtils.isNotEmpty(items)) {
        Message message = getMessageAt(0);
        if (message != null && message.getMessageProcessingStatus() == MessageProcessingStatus.WAITING
            && sendingHolder != null) {
          sendingHolder.progressView.stopAnimation();
        }
      }
    } catch (Exception e) {
      Logger2.error(e);
    }
  }

  private void startSendAnimation(UploadingViewHolder viewHolder, MessageItem messageItem) {
    Message message = messageItem.getMessage();
    // Skips the animation when the progress view already has a tag or the message id is tracked as
    // pending, so a rebind does not restart an animation that is already running.
    if (viewHolder.progressView.getTag() == null && !PendingMessageTracker
        .getInstance()
        .isPending(message.getMessageId())) {
      sendingHolder = viewHolder;
      // Create a sender message for the send animation
      SenderMessage sentItem = new SenderMessage(message);
      sentItem.setMessageProcessingStatus(message.getMessageProcessingStatus());
      sentItem.setGroup(conversation.isGroup());
      sentItem.setMessageContext(MessageContext.APP);
      viewHolder.progressView.setStartAngle(270);
      UploadAnimationListener listener = new UploadAnimationListener(viewHolder, this,
          message, sentItem, false);
      viewHolder.progressView.setProgressWithAnimation(listener);
      // The cancel tap is wired only when the animation starts, so it always refers to this row's
      // message and holder.
      viewHolder.cancelLayout
          .setOnClickListener((v) -> cancelSend(message, viewHolder, messageItem, v));
    } else {
      Logger2.info("Current message is waiting for confirmation, so do not recreate the animation");
    }
  }

  private void cancelSend(Message m, UploadingViewHolder viewHolder, MessageItem messageItem,
      View v) {
    // Log analytics
    new EventBuilder()
        .setEventName("CancelSendMessage")
        .setProperty("messageId", m.getMessageId())
        .send();
    // The animation is cancelled before the row is removed, and the removal is reported at the
    // holder's current adapter position.
    viewHolder.progressView.cancelAnimation();
    int position = viewHolder.getAdapterPosition();
    int index = items.indexOf(messageItem);
    items.remove(messageItem);
    notifyItemRemoved(position);
  }

  /**
   * Loads the transcript on the calling thread; the position is only logged. A null result is not
   * cached, so the next bind of the message tries again.
   */
  private void loadTranscript(int currentPosition, Message message) {
    Logger2.info("currentPosition %s ", currentPosition);
    TranscriptedData data = transcriptHelper.loadTranscript(message);
    if (data != null) {
      transcripts.put(message.getMessageId(), data);
    }
  }

  private void loadWaveform(int currentPosition, Message message) {
    Logger2.info("currentPosition %s ", currentPosition);
    TaskRunner
        .execute("loadWave", () -> decodeWaveform(message, currentPosition));
  }

  /**
   * Runs on a background task. When a file is found, the decoded waveform is cached by message id
   * and the row at the index captured at bind time is rebound. A missing file caches nothing and
   * refreshes nothing, and decode errors are only logged.
   */
  private void decodeWaveform(Message message, int currentPosition) {
    try {
      File file = AudioFileManager.getInstance().getAudioFile(message);
      if (file != null) {
        soundFiles.put(message.getMessageId(), SoundFile.load(file.getAbsolutePath()));
        TaskRunner.post("loadWave", () -> refreshItem(currentPosition));
      }
    } catch (IOException e) {
      Logger2.error(e);
    } catch (SoundFile.InvalidInputException e) {
      Logger2.error(e);
    }
  }

  private void refreshItem(int currentPosition) {
    notifyItemChanged(currentPosition);
  }

  /**
   * True only when the player has a current item with a message, is playing, and that message's id
   * matches this one, ignoring case.
   */
  private boolean isPlayingMessage(Message message) {
    AudioItem currentItem = audioPlayer.currentItem();
    if (currentItem != null) {
      Message currentMessage = currentItem.getMessage();
      return currentMessage != null && audioPlayer.isPlaying() && message.getMessageId()
          .equalsIgnoreCase(currentMessage.getMessageId());
    }
    return false;
  }

  /**
   * Kind 0 rows are DateItem and are shown as a date; kind 3 rows, bound by bindHeader, are
   * LabelItem and are shown as a full timestamp.
   */
  private void bindDateHeader(int position, RecyclerView.ViewHolder holder) {
    DateHeaderViewHolder viewHolder = (DateHeaderViewHolder) holder;
    DateItem item = (DateItem) items.get(position);
    viewHolder.dateHeader.setText(TimeFormatter.formatDate(item.getDate()));
  }

  private void bindHeader(int position, RecyclerView.ViewHolder holder) {
    DateHeaderViewHolder viewHolder = (DateHeaderViewHolder) holder;
    LabelItem item = (LabelItem) items.get(position);
    viewHolder.dateHeader.setText(TimeFormatter.formatFullTimestamp(item.getValue()));
  }

  /**
   * Tries the market link first and falls back to the web listing when no app can handle it. Both
   * intents carry FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from
   * a context that is not an activity.
   */
  private static void openPlayStore() {
    try {
      Intent sendIntent = new Intent(Intent.ACTION_VIEW);
      sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      sendIntent.setData(Uri.parse("market://details?id=ai.pop.talk"));
      AppContextHolder.getContext().startActivity(sendIntent);
    } catch (ActivityNotFoundException e) {
      AppContextHolder.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=ai.pop.talk"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  /**
   * Returns null for any row that is not a MessageItem, such as headers or the placeholder;
   * callers treat null as "no neighbouring message".
   */
  private Message getMessageAt(int position) {
    AdapterItem item = items.get(position);
    if (item instanceof MessageItem) {
      return ((MessageItem) item).getMessage();
    } else {
      return null;
    }
  }

  /**
   * The icon is the wave image for wave announcements and the microphone symbol otherwise; only
   * received announcements get the notification text and left alignment.
   */
  private void bindAnnouncement(Message message, AnnouncementViewHolder viewHolder) {
    viewHolder.typeImage.setBackground(ResourceUtils.getDrawable(message.isWaveAnnouncement()
        ? R.drawable.wave_image : R.drawable.announce_mic_symbol));
    if (message.isReceived()) {
      viewHolder.announcementText.setText(ResourceUtils
          .getFormattedString(R.string.invitee_announcement_notification_body));
      viewHolder.parentLayout.setGravity(Gravity.LEFT);
    }
  }

  /**
   * Callbacks from message rows: handset playback, taps on media rows, and a received audio
   * message that was unheard when played.
   */
  public interface ConversationActionListener {

    void onPlayInHandset(Message message);

    void onMessageClicked(Message message);

    void onMessageHeard(Message message);
  }
}
