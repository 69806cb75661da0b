/*
 * Fills conversation rows with message data: rounded image previews loaded through Glide, sender
 * delivery status, audio play, download and spinner states, transcript text and link previews.
 * Media sizes come from the file's frame dimensions, scaled to a fixed attachment width and capped
 * by the list height. They are cached per file path in a static map that every binder shares.
 * Received audio that is neither on disk nor heard is fetched on a background task, and the result
 * is posted back to the UI thread. There, isBoundTo checks that the holder still shows the same
 * message id before the row changes. A received photo with missing files goes through
 * acknowledgeReceived, and a thumbnail loaded from the network dispatches a heard event whose
 * callback broadcasts a conversation refresh.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.customglide.DownloadKey;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.TranscriptedData;
import ai.pop.talk.richpreview.richlinkpreview.LinkLoadCallback;
import ai.pop.talk.richpreview.richlinkpreview.RichLinkView;
import ai.pop.talk.statemachine.receiver.HeardMessageReceiver;
import ai.pop.talk.statemachine.receiver.ReceiverEventDispatcher;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.AttachmentManager;
import ai.pop.talk.utils.ConversationBroadcaster;
import ai.pop.talk.utils.ReceiverMessageHandler;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.UserUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.appscope.prefs.AppContextHolder;
import com.aldevan.internal.utils.ImageSizeUtils;

import logging.core.Logger2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import static ai.pop.talk.app2.AppGlobals.application;
import static ai.pop.talk.utils.MediaStorage.allAttachmentsExist;
import static ai.pop.talk.utils.MediaStorage.getAttachmentUri;
import static ai.pop.talk.utils.ResourceUtils.dpToPxFloat;
import static ai.pop.talk.utils.ResourceUtils.getColor;
import static ai.pop.talk.utils.ResourceUtils.getDrawable;
import static ai.pop.talk.utils.ResourceUtils.getFormattedString;
import static ai.pop.talk.utils.StorageUtils.getThumbnailBucketName;
import static ai.pop.talk.utils.StorageUtils.profileImageUrl;
import static ai.pop.talk.utils.TalkUtils.isConversationReachable;
import static ai.pop.talk.utils.TalkUtils.markMessageHeard;

class MessageViewBinder {
    // cache of computed image and video sizes, keyed by file path
    private static final Map<String, ImageSize> sizeCache = new HashMap<>();
    // id of the message each audio holder was last bound to
    private final Map<AudioMessageViewHolder2, Object> boundAudioMessageIds = new WeakHashMap<>();

    /**
     * Adds the first two entries returned by getPhotoVideoCounts and returns the sum as label
     * text. For example, counts {2, 1} give "3"; any further entries are ignored.
     */
    public String countAttachments(Message receiverMessage) {
        final int[] photoVideoCounts = receiverMessage.getAttachments().getPhotoVideoCounts();
        return String.valueOf(photoVideoCounts[0] + photoVideoCounts[1]);
    }

    /**
     * Does nothing when the file is missing, so the container size and the image view keep their
     * earlier state. Otherwise it sizes the container to the computed media size and loads the
     * file with rounded corners.
     */
    public void loadLocalFileImage(File file, ImageView selectedImage, RelativeLayout relativeLayout, boolean
            isVideo, RecyclerView mRecyclerView) {
        if (file.exists()) {
            final Uri parse = Uri.fromFile(file);
            final ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
            // The size lookup receives a Uri parsed from the bare path rather than the file Uri.
            // computeMediaSize only checks that Uri for null and keys its cache on the absolute
            // path.
            final ImageSize imageSize = computeMediaSize(application, Uri.parse(file.getAbsolutePath()),
                    file.getAbsolutePath(), isVideo, mRecyclerView);
            layoutParams.width = imageSize.getWidth();
            layoutParams.height = imageSize.getHeight();
            // override makes Glide decode at the same width and height just set on the container,
            // so the bitmap matches the box.
            Glide.with(AppContextHolder.getContext()).load(parse).apply(new RequestOptions()
                    .transform(ImageSizeUtils.roundedCorners((int) ResourceUtils.getDimension(R.dimen
                            .conversation_item_rounded_rect_corner_radius)))
                    .override(imageSize.getWidth(), imageSize.getHeight())).into(selectedImage);
        }
    }

    /**
     * Previews only the first attachment, so the list must be non-empty or get(0) throws. The
     * video flag is passed through to TalkUtils.getImageOrVideoSize when measuring.
     */
    void loadAttachmentPreview(ImageView selectedImage, Message receiverMessage, RelativeLayout relativeLayout,
                               RecyclerView mRecyclerView) {
        final Attachment attachment = receiverMessage.getAttachments().getItems().get(0);
        final File file = new File(attachment.getFilePath());
        loadLocalFileImage(file, selectedImage, relativeLayout, attachment.getAttachmentType() ==
                Attachment.AttachmentType.VIDEO, mRecyclerView);
    }

    /*Compute Image/Video size*/
    private ImageSize computeMediaSize(Context context, Uri mediaResourceUri, String
            absolutePath, boolean cropVideoToThumbnail, RecyclerView mRecyclerView) {
        // A null Uri or path skips measuring and falls through to the square default at the end.
        // bindReceiverPhoto passes both as null when the media has no local Uri.
        if (mediaResourceUri != null && absolutePath != null) {
            try {
                // use cached size for this file, it's already computed once.
                if (sizeCache.containsKey(absolutePath)) {
                    final ImageSize imageSize = sizeCache.get(absolutePath);
                    // A cached entry is used only when both sides are positive; otherwise the file
                    // is measured again and the new entry replaces it. A non-positive height can
                    // be stored when the list had not been measured yet (see the cap below).
                    if (imageSize != null && imageSize.getWidth() > 0 && imageSize.getHeight() > 0) {
                        return imageSize;
                    }
                }
                int[] sizes = TalkUtils.getImageOrVideoSize(absolutePath, cropVideoToThumbnail);
                int frameWidth = sizes[0];
                int frameHeight = sizes[1];
                // crash safe: fall back to the default size when either dimension is 0
                if (frameWidth == 0 || frameHeight == 0) {
                    // This zero-dimension fallback is not cached, so the same file is measured
                    // again on every bind.
                    return new ImageSize(context.getResources().getDimensionPixelSize(R.dimen
                            .conversation_item_attachment_dimen), context.getResources().getDimensionPixelSize
                            (R.dimen.conversation_item_attachment_dimen));
                }
                final int maxImageWidth = context.getResources().getDimensionPixelSize(R.dimen
                        .conversation_item_attachment_dimen);
                // The width is always the attachment dimension, and the height keeps the frame's
                // aspect ratio. For example, a 400 px width with a 1920x1080 frame gives 400 *
                // 1080 / 1920 = 225 px. A 1080x1920 portrait frame gives 711 px.
                final int maxImageHeight = (int) (maxImageWidth * ((float) frameHeight / (float) frameWidth));
                // The height is capped at the list's measured height minus 15dp. For example, a
                // 700 px list at density 2 leaves 700 - 30 = 670 px, so the 711 px portrait
                // becomes 670. Before the list is measured its height is 0, so the cap is negative
                // and the computed height is negative too.
                final float recyclerViewAvailableSpace = mRecyclerView.getMeasuredHeight() - dpToPxFloat(15);
                int computedImageHeight = maxImageHeight;
                if (maxImageHeight > recyclerViewAvailableSpace) {
                    computedImageHeight = (int) recyclerViewAvailableSpace;
                }
                final ImageSize imageSize = new ImageSize(maxImageWidth, computedImageHeight);
                // Only measured sizes are stored. The map is static, so entries outlive this
                // binder, and the shown code only ever adds to it.
                sizeCache.put(absolutePath, imageSize);
                return imageSize;
            } catch (Exception e) {
                // Any exception while measuring is logged and ends in the default square below.
                Logger2.logException(e);
            }
        }
        return new ImageSize(context.getResources().getDimensionPixelSize(R.dimen
                .conversation_item_attachment_dimen), context.getResources().getDimensionPixelSize(R.dimen
                .conversation_item_attachment_dimen));
    }

    /**
     * Binds a received photo or video row. It shows the local media when getAttachmentUri
     * resolves; otherwise Glide loads a remote thumbnail through a DownloadKey. It then updates
     * the count badge once the image is ready.
     */
    void bindReceiverPhoto(final PhotoMessageViewHolder holder, final ReceiverMessage receiverMessage, final
    Conversation conversation, RecyclerView mRecyclerView) {
        // When any attachment file is absent, acknowledgeReceived may start attachment processing.
        // Binding continues either way with whatever is available now.
        if (!allAttachmentsExist(receiverMessage.getAttachments().getItems())) {
            acknowledgeReceived(receiverMessage);
        }
        // Only the first attachment is drawn; the others are reflected only by the count badge.
        final Attachment attachment = receiverMessage.getAttachments().getItems().get(0);
        final Uri media = getAttachmentUri(attachment);

        Object resourceSource = media;
        String absolutePath = null;

        // With a local Uri, the message is marked heard during binding and the Uri's path is used
        // for measuring. Without one, Glide loads by file name and thumbnail bucket. The size then
        // falls back to the default square, because both media and path are null.
        if (resourceSource != null) {
            markMessageHeard(receiverMessage, conversation);
            absolutePath = media.getPath();
        } else {
            resourceSource = new DownloadKey(attachment.getAttachmentFileName(), getThumbnailBucketName());
        }
        final ViewGroup.LayoutParams layoutParams = holder.imageParent.getLayoutParams();
        final ImageSize imageSize = computeMediaSize(application, media, absolutePath, attachment
                .getAttachmentType() == Attachment.AttachmentType.VIDEO, mRecyclerView);
        layoutParams.width = imageSize.getWidth();
        layoutParams.height = imageSize.getHeight();
        // The placeholder is the single or multiple photos drawable, chosen by attachment count,
        // and a failed load shows the single photo drawable.
        Glide.with(AppContextHolder.getContext()).load(resourceSource).apply(new RequestOptions()
                .transform(ImageSizeUtils.roundedCorners((int) ResourceUtils.getDimension(R.dimen
                        .conversation_item_rounded_rect_corner_radius)))
                .placeholder(getPlaceholderDrawable(receiverMessage)).override(imageSize.getWidth(), imageSize.getHeight())
                .error(R.drawable.placeholder_single_photo)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable>
                    target, DataSource dataSource, boolean isFirstResource) {

                // Only a load whose data came from the network (DataSource.REMOTE) dispatches the
                // heard event. Loads served from Glide's memory cache, its disk cache or a local
                // file skip it, so re-binding a cached thumbnail does not send it again.
                if (dataSource.name().equalsIgnoreCase(DataSource.REMOTE.name())) {
                    // The event carries a new ReceiverMessage built from the bound message. The
                    // handler's callback broadcasts a refresh for this conversation with the
                    // originally bound message.
                    ReceiverEventDispatcher.dispatch(new HeardMessageReceiver(new ReceiverMessageHandler() {
                        @Override
                        public void onReceiverMessage(final ReceiverMessage message) {
                            ConversationBroadcaster.sendConversationRefresh(conversation, receiverMessage);
                        }
                    }), new ReceiverMessage(receiverMessage));
                }

                // The badge appears only for two or more attachments and shows the total from
                // countAttachments; a single attachment hides it.
                if (receiverMessage.getAttachments().getItems().size() > 1) {
                    holder.attachmentsCount.setVisibility(View.VISIBLE);
                    final String value = countAttachments(receiverMessage);
                    holder.attachmentsCount.setText(value);
                } else {
                    holder.attachmentsCount.setVisibility(View.GONE);
                }

                // Returning false lets Glide go on to set the drawable on the target itself.
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable>
                    target, boolean isFirstResource) {
                // Returning false lets Glide display the error drawable.
                return false;
            }
        }).into(holder.selectedPhoto);

    }

    /**
     * The delivery status views are shown and filled only for a reachable conversation; otherwise
     * they are not touched. The audio part is bound in both cases.
     */
    void bindSenderMessage(SenderMessage senderMessage, AudioViewHolder holder, Conversation
            conversation) {
        if (isConversationReachable(conversation)) {
            holder.audioProfileLayout.setVisibility(View.VISIBLE);
            holder.deliveryStatusText.setVisibility(View.VISIBLE);
            holder.statusImage.setVisibility(View.VISIBLE);
            setSenderStatus(senderMessage, holder.deliveryStatusText, holder.statusImage);
        }
        bindSenderAudio(senderMessage, holder);
    }

    /**
     * Maps the sender state to status text and icon. Each state before the send completes shows
     * the sending icon with empty text. SENT and DELIVERED_ACKNOWLEDGED show their own icon with
     * the message time. Any other state leaves both views unchanged and reports an exception.
     */
    public void setSenderStatus(SenderMessage senderMessage, TextView deliveryStatus, ImageView statusImageView) {
        if (senderMessage.getState() == SenderMessageState.AWAITING_USER_CONFIRMATION || senderMessage.getState()
                == SenderMessageState.CREATED || senderMessage.getState() == SenderMessageState
                .MEDIA_FILES_UPLOAD_FAILED || senderMessage.getState() == SenderMessageState
                .MEDIA_FILES_UPLOADED || senderMessage.getState() == SenderMessageState.SEND_INITIATED) {
            deliveryStatus.setText("");
            statusImageView.setBackgroundResource(R.drawable.sending);
        } else if (senderMessage.getState() == SenderMessageState.SENT) {
            deliveryStatus.setText(getFormattedString(R.string.sent_status, TimeFormatter.formatTime(senderMessage.getMessageTime())));
            statusImageView.setBackgroundResource(R.drawable.sent);
        } else if (senderMessage.getState() == SenderMessageState.DELIVERED_ACKNOWLEDGED) {
            deliveryStatus.setText(getFormattedString(R.string.delivered_status, TimeFormatter.formatTime(senderMessage.getMessageTime())));
            statusImageView.setBackgroundResource(R.drawable.delivered);
        } else if (senderMessage.getState() == SenderMessageState.HEARD_ACKNOWLEDGED) {
            // A heard text message shows the seen string with no time. A heard audio message shows
            // the open string with the message time; both use the read icon.
            if (senderMessage.isTextMessage()) {
                deliveryStatus.setText(getFormattedString(R.string.text_message_status_seen));
            } else {
                deliveryStatus.setText(getFormattedString(R.string.open_status, TimeFormatter.formatTime(senderMessage.getMessageTime())));
            }
            statusImageView.setBackgroundResource(R.drawable.read);
        } else {
            Logger2.reportException(new RuntimeException("invalid sender message state"));
        }

    }

    /**
     * Hides the spinner, then keeps the play button visible in every case. It shows the read play
     * icon when the local file exists. Otherwise it shows a download icon chosen by heard state
     * and tags the button "download".
     */
    void bindSenderAudio(SenderMessage senderMessage, AudioViewHolder holder) {
        // show default status
        holder.loadingBar.setVisibility(View.GONE);
        final boolean isReceiverMessageHeard = senderMessage.isHeard();

        if (senderMessage.isLocalFileAvailable()) {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setImageResource(R.drawable.play_read);
        } else {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setImageResource(isReceiverMessageHeard ? R.drawable.download_read : R.drawable
                    .download_unread);
            holder.playButton.setTag("download");
        }

        // The avatar comes from UserUtils' current user id and name, not from the conversation.
        ProfileImageLoader.getInstance().loadProfileImage(holder.profileImage, profileImageUrl(UserUtils.getUserId()),
                false, UserUtils.getUserName(), CircleImageView.Size.SMALL.getSizeDp(), true);
    }

    /**
     * Two or more attachments pick the multiple photos placeholder; one or none pick the single
     * photo one.
     */
    private int getPlaceholderDrawable(Message model) {
        if (model.getAttachments().getItems().size() > 1) {
            return R.drawable.placeholder_multiple_photos;
        }
        return R.drawable.placeholder_single_photo;
    }

    /**
     * Records the message id this holder now shows before any async work starts. A download result
     * that arrives after the holder is rebound to another message is then dropped by isBoundTo.
     */
    void bindReceiverAudio(final ReceiverMessage receiverMessage, final AudioMessageViewHolder2 holder, final
    Conversation conversation) {
        boundAudioMessageIds.put(holder, receiverMessage.getMessageId());
        // make it invisible by default
        holder.loadingProgress.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.VISIBLE);

        final boolean isAudioFileAvailable = receiverMessage.isLocalFileAvailable();
        final boolean isReceiverMessageHeard = receiverMessage.isHeard();

        // Both branches apply the same background and colours. The heard state changes the row
        // only through the play icon and elevation chosen below.
        if (isReceiverMessageHeard) {
            holder.audioProfileLayout.setBackground(ResourceUtils.getDrawable(R.drawable.received_message_pill_rect));
            holder.durationText.setTextColor(getColor(R.color.text_received_color));
            holder.receivedTimeText.setTextColor(getColor(R.color.text_received_color));
            holder.transcriptText.setTextColor(getColor(R.color.text_received_color));
        } else {
            holder.audioProfileLayout.setBackground(getDrawable(R.drawable.received_message_pill_rect));
            holder.durationText.setTextColor(getColor(R.color.text_received_color));
            holder.receivedTimeText.setTextColor(getColor(R.color.text_received_color));
            holder.transcriptText.setTextColor(getColor((R.color.text_received_color)));
        }
        // There are three cases. With a local file, the play icon is set. With a missing, unheard
        // file, a download starts unless one is pending. With a missing, already heard file,
        // nothing further changes.
        if (isAudioFileAvailable) {
            setAudioPlayIcon(holder, isReceiverMessageHeard, conversation, receiverMessage);
        } else if (!isReceiverMessageHeard) {
            try {
                // With no pending download, the tag is cleared and the spinner replaces the play
                // button while the file is fetched off the UI thread. With one pending, the
                // download icon is shown and no second fetch is scheduled here.
                if (!AudioFileManager.getInstance().isPending(receiverMessage)) {
                    holder.playButton.setTag(null);
                    holder.loadingProgress.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.GONE);
                    TaskRunner.runInBackground("download audio file", () -> loadAudioFile
                                    (receiverMessage, holder, conversation)
                    );
                } else {
                    showDownloadButton(holder);
                }
            } catch (Exception e) {
                // An exception while checking or scheduling is logged, and the download icon and
                // tag are set.
                Logger2.logException(e, "Error while downloading file");
                showDownloadButton(holder);
            }
        }
    }

    /**
     * Runs on the background task started by bindReceiverAudio. The File from getAudioFile,
     * possibly null, goes to showAudioFile on the UI thread, since Android views may only change
     * there.
     */
    private void loadAudioFile(final ReceiverMessage receiverMessage, final AudioMessageViewHolder2 holder,
                               final Conversation conversation) {
        final File audioFile = AudioFileManager.getInstance().getAudioFile(receiverMessage);
        TaskRunner.runOnUiThread("update spinner to play btn", () -> showAudioFile
                (holder, audioFile, conversation, receiverMessage));
    }

    /**
     * Runs on the UI thread after a download attempt. A holder rebound to another message in the
     * meantime is left alone. Otherwise the spinner gives way to the play button, showing the
     * unheard play icon for a file or the download icon for null.
     */
    private void showAudioFile(AudioMessageViewHolder2 holder, File audioFile, Conversation conversation,
                               ReceiverMessage receiverMessage) {
        if (!isBoundTo(holder, receiverMessage)) {
            return;
        }
        holder.playButton.setVisibility(View.VISIBLE);
        holder.loadingProgress.setVisibility(View.GONE);
        if (audioFile != null) {
            setAudioPlayIcon(holder, false, conversation, receiverMessage);
        } else {
            showDownloadButton(holder);
        }
    }

    /**
     * Whether the holder still shows this message, so a late result for it may change the row.
     */
    boolean isBoundTo(AudioMessageViewHolder2 holder, ReceiverMessage receiverMessage) {
        // The map holds holders weakly, so a discarded holder drops out without explicit removal.
        // A holder never bound through bindReceiverAudio maps to null, which Objects.equals
        // matches only to a null message id.
        return Objects.equals(boundAudioMessageIds.get(holder), receiverMessage.getMessageId());
    }

    /**
     * Unheard audio gets a raised pill with 3dp elevation and 3dp top and bottom margins; heard
     * audio gets 0dp elevation and 1dp margins. The cast requires the pill's parent to use
     * LinearLayout params, or it throws ClassCastException.
     */
    void setAudioPlayIcon(final AudioMessageViewHolder2 holder, boolean isReceiverMessageHeard, final Conversation
            conversation, final Message receiverMessage) {
        if (isReceiverMessageHeard) {
            holder.playButton.setImageResource(R.drawable.heard_audio_play);
            holder.audioProfileLayout.setElevation(dpToPxFloat(0));
            ((LinearLayout.LayoutParams) holder.audioProfileLayout.getLayoutParams()).setMargins(0,
                    (int) dpToPxFloat(1), 0, (int) dpToPxFloat(1));
        } else {
            holder.playButton.setImageResource(R.drawable.unheard_audio_play);
            holder.audioProfileLayout.setElevation(dpToPxFloat(3));
            ((LinearLayout.LayoutParams) holder.audioProfileLayout.getLayoutParams()).setMargins(0, (int)
                    dpToPxFloat(3), 0, (int) dpToPxFloat(3));
        }
    }

    /**
     * Sets only the icon and the tag; play button visibility is left to the caller.
     */
    private void showDownloadButton(AudioMessageViewHolder2 holder) {
        holder.playButton.setImageResource(R.drawable.download_unread);
        holder.playButton.setTag("download");
    }

    /**
     * Starts attachment processing only for a message whose status is RECEIVED or
     * DELIVERY_ACKNOWLEDGED and whose parent id is not in AttachmentManager's pending set. Every
     * other case is only logged with the status and the pending flag.
     */
    private void acknowledgeReceived(ReceiverMessage receiverMessage) {
        if ((receiverMessage.getStatus() == ReceiverMessageState.RECEIVED.getValue() || receiverMessage
                .getStatus() == ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue()) && !AttachmentManager
                .pendingParentMessageIds.contains(receiverMessage.getParentMessageId())) {
            // process received or delivery-acknowledged messages that are not already pending
            new AttachmentManager().processReceivedMessage(receiverMessage);
        } else {
            Logger2.log("### receiverMessage " + receiverMessage.getStatus() + "..." + AttachmentManager
                    .pendingParentMessageIds.contains(receiverMessage.getParentMessageId
                            ()));
        }
    }

    /**
     * Switches to the pause icon and the heard text colour for duration and time. The transcript
     * colour is not changed here.
     */
    void showPausedState(AudioMessageViewHolder2 holder) {
        holder.playButton.setImageResource(R.drawable.pause);
        holder.audioProfileLayout.setBackground(ResourceUtils.getDrawable(R.drawable.received_message_pill_rect));
        holder.durationText.setTextColor(ResourceUtils.getColor(R.color.pill_text_heard_message_color));
        holder.receivedTimeText.setTextColor(ResourceUtils.getColor(R.color.pill_text_heard_message_color));
    }

    /** Shows the transcript of a received audio message, if there is one. */
    public void bindReceiverTranscript(Message message, AudioMessageViewHolder2 holder,
                                       Map<String, TranscriptedData> transcritpedHashMap) {
        // Looks up the transcript by message id. With no entry, the block is hidden, so a recycled
        // holder does not keep another message's transcript.
        TranscriptedData transcritpedData = transcritpedHashMap.get(message.getMessageId());
        if (transcritpedData != null) {
            // Set Transcripted data
            holder.transcriptLayout.setVisibility(View.VISIBLE);
            String transcriptTxt = ResourceUtils.getFormattedString(R.string.transcript);
            String transcriptMsg = transcriptTxt + " " + transcritpedData.getText();
            Spannable spannable = new SpannableString(transcriptMsg);
            // Only the localized header word, from index 0 to its length, is coloured; the space
            // and the transcript text keep the view's colour. For example, a 10-character header
            // colours indices 0 to 9, and the transcript starts at index 11.
            spannable.setSpan(new ForegroundColorSpan(getColor(R.color.receive_transcript_header_color)),
                    0, transcriptTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.transcriptText.setText(spannable);
        } else {
            holder.transcriptLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the same header-plus-text span as the receiver version. The header colour is
     * sent_transcript_header_color when the message is heard and the conversation is reachable,
     * and app_white_bg otherwise.
     */
    public void bindSenderTranscript(Message message, AudioViewHolder holder, Map<String, TranscriptedData>
            transcritpedHashMap, Conversation conversation) {
        TranscriptedData transcritpedData = transcritpedHashMap.get(message.getMessageId());
        if (transcritpedData != null) {
            // Set Transcripted data
            holder.transcriptLayout.setVisibility(View.VISIBLE);
            String transcriptTxt = ResourceUtils.getFormattedString(R.string.transcript);
            String transcriptMsg = transcriptTxt + " " + transcritpedData.getText();
            Spannable spannable = new SpannableString(transcriptMsg);
            int color = message.isHeard() && isConversationReachable(conversation) ? R.color
                    .sent_transcript_header_color : R.color.app_white_bg;
            spannable.setSpan(new ForegroundColorSpan(getColor(color)), 0, transcriptTxt
                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.transcriptText.setText(spannable);
        } else {
            holder.transcriptLayout.setVisibility(View.GONE);
        }
    }

    /** RichLinkPreview create */
    public void bindRichLinkPreview(RichLinkView primaryView, Message message) {
        // Previews the URL of the first attachment, which must exist. Both callback methods are
        // empty, so load results and errors are not acted on here.
        primaryView.loadPreview(((Attachment) message.getAttachments().getItems().get(0)).getUrl(),
                new LinkLoadCallback() {
            @Override
            public void onLoaded(boolean isNull) {
            }

            @Override
            public void onError(Exception e) {
            }
        }, true);
    }
}
