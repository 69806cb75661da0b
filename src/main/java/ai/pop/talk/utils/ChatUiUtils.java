/*
 * Static helpers for the chat screens: they load a contact image, offer to add a number to the
 * address book, show toasts from any thread, turn attachments into file URIs, convert string maps
 * to JSON, and build the one-line preview text for sent and received messages. Preview text is
 * built in two stages: buildMessageBody or buildReceiverMessageText picks a body by message kind,
 * and buildMessageText wraps that body with a sender prefix and a status-image shortcode through a
 * formatted string resource. describeAttachments is shared by both paths and turns photo and video
 * counts into text.
 */
package ai.pop.talk.utils;

import ai.pop.talk.R;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.appscope.prefs.AppContextHolder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import logging.core.Logger2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatUiUtils {

  private static final AtomicInteger idGenerator = new AtomicInteger(1);

  /**
   * Returns null when the URI is empty, when the contacts-permission check fails, or when the
   * content resolver throws IOException, so callers must handle a null bitmap. The decode runs
   * synchronously on the calling thread.
   */
  static Bitmap loadBitmap(String imageUri) {
    Bitmap bitmap = null;
    try {
      if (!TextUtils.isEmpty(imageUri) && PermissionUtils.hasContactsPermission(AppContextHolder.getContext())) {
        Logger2.debug("### getBitmap %s", imageUri);
        bitmap = MediaStore.Images.Media.getBitmap(AppContextHolder.getContext().getContentResolver(), Uri.parse(imageUri));
      }
    } catch (IOException e) {
      Logger2.info(e, "### error in getBitmap");
    }
    return bitmap;
  }


  /**
   * Opens the system insert-contact screen with the number prefilled in the phone field. The user
   * finishes and saves the contact there, so nothing is written from here.
   */
  private static void launchAddContact(Activity activity, String msisdn) {
    Intent intent = new Intent(Intent.ACTION_INSERT);
    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
    intent.putExtra(ContactsContract.Intents.Insert.PHONE, msisdn);

    activity.startActivity(intent);
  }


  /**
   * Returns early when the activity is missing or finishing, because showing a dialog on a
   * finishing activity can fail to attach to its window. It also returns when there is no number
   * to show. Only a positive button is set, so dismissing the dialog in any other way does
   * nothing.
   */
  public static void showAddContactDialog(Activity activity, String msisdn) {
    if (activity == null || activity.isFinishing() || msisdn == null) {
      Logger2.verbose("#### activity is null or about to finish");
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(ResourceUtils.getFormattedString(R.string.contact_title));
    builder.setMessage(ResourceUtils.getFormattedString(R.string.contact_msg, msisdn));
    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> onAddContactConfirmed(activity, msisdn, dialog, which));
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * The dialog and which arguments are ignored; the method only matches the click-listener
   * signature so the lambda can forward to it.
   */
  private static void onAddContactConfirmed(Activity activity, String msisdn, DialogInterface dialog, int which) {
    launchAddContact(activity, msisdn);
  }

  /**
   * A toast must be shown on the main thread, so the work is posted through TaskRunner and this
   * method can be called from background threads.
   */
  public static void showToast(final String msg) {
    TaskRunner.runOnMainThread("display toast", () -> showToastOnMain(msg));
  }

  private static void showToastOnMain(final String msg) {
    Toast.makeText(AppContextHolder.getContext(), msg, Toast.LENGTH_SHORT).show();
  }

  /**
   * Keeps the input order and size, resolving each entry through attachmentToUri; a null list
   * throws.
   */
  public static ArrayList<Uri> attachmentsToUris(List<Attachment> attachments) {
    ArrayList list = new ArrayList<Uri>();
    for (Attachment attachment : attachments) {
      list.add(attachmentToUri(attachment));
    }
    return list;
  }

  /**
   * Produces a file URI for the local path that AttachmentFileUtils gives for the attachment;
   * Uri.fromFile does not check that the file exists.
   */
  public static Uri attachmentToUri(Attachment attachment) {
    return Uri.fromFile(AttachmentFileUtils.attachmentFile(attachment));
  }

  /**
   * Each value is parsed as JSON first so that numbers, arrays and objects keep their types: "5"
   * becomes the number 5 and "[1,2]" becomes an array. A value whose parse throws is stored as a
   * plain string property instead.
   */
  public static JsonObject mapToJsonObject(Map<String, String> conversionEvents) {
    JsonObject object = new JsonObject();
    JsonParser parser = new JsonParser();
    for (String key : conversionEvents.keySet()) {
      String eventValue = conversionEvents.get(key);
      try {
        object.add(key, parser.parse(eventValue));
      } catch (Exception intException) {
        object.addProperty(key, eventValue);
      }
    }
    return object;
  }

  /**
   * Fills the resource format with prefix, status image and body, in that order. The status
   * shortcode is added only for sent, non-control messages that allow a status image, using the
   * drawable name from the SenderMessage state. Received group messages get the sender's display
   * name and a colon as prefix; for text "hi" from a contact shown as D, the arguments are "D:",
   * "" and "hi".
   */
  public static String buildMessageText(Message message) {
    String text = buildMessageBody(message);
    String shortcodes = "[img src=";
    String imgEnd = "/]";
    String imgSymbol = message.isSent() && !message.isControlMessage() && message.canShowStatusImage()
        ? shortcodes + new SenderMessage(message).getState().getDrawableText() + imgEnd : "";
    String prefix = "";
    if (message.isGroup() && message.isReceived()) {
      prefix = PhoneContactHelper.getDisplayName(message.getSenderId()) + ":";
    }
    return ResourceUtils.getFormattedString(R.string.textview_with_images, prefix, imgSymbol, text);
  }

  /**
   * Message kinds are checked in a fixed order, so an audio message gets the mic shortcode plus
   * its duration even if it also has text or attachments. Web-link attachments show only the first
   * item's URL. When no kind matches and the type is null, the method logs an error and returns
   * null.
   */
  private static String buildMessageBody(Message message) {
    if (message.isAudioMessage()) {
      return "[img src=mic_subheader/]" + message.getDuration();
    } else if (message.isTextMessage()) {
      return message.getText();
    } else if (message.hasAttachments()) {
      if (message.getAttachments().isWebLinkAttachment()) {
        return "[img src=paste_link/] " + message.getAttachments().getItems().get(0).getUrl();
      }
      return describeAttachments(message);
    } else if (message.getType() != null) {
      return MessageHelper.getControlMessageText(message);
    } else {
      Logger2.error("messageTypeInfo, not able to handle this case");
    }
    return null;
  }

  /**
   * Uses the same order as buildMessageBody but with plain characters instead of shortcodes and no
   * text branch. A message that is neither audio nor has attachments is handled only by the type
   * check, and otherwise yields null.
   */
  static String buildReceiverMessageText(ReceiverMessage message) {
    if (message.isAudioMessage()) {
      return codePointToString(0x1F3B5) + message.getDuration();
    } else if (message.hasAttachments()) {
      if (message.getAttachments().isWebLinkAttachment()) {
        return codePointToString(0x1F517) + message.getAttachments().getItems().get(0).getUrl();
      }
      return describeAttachments(message);
    } else if (message.getType() != null) {
      return MessageHelper.getControlMessageText(message);
    } else {
      Logger2.error("messageTypeInfo, not able to handle this case");
    }
    return null;
  }

  /**
   * Reads the counts from a two-element array, photos at index 0 and videos at index 1, and picks
   * the singular or plural resource by count. Example: 2 photos and 1 video give the photo mark, "
   * 2 ", the plural photo string, ", ", the video mark, " 1 " and the singular video string. With
   * no photos and no videos the result is empty.
   */
  public static String describeAttachments(Message m) {
    int[] photoVideoCount = m.getAttachments().getPhotoVideoCounts();
    int photos = photoVideoCount[0];
    int videos = photoVideoCount[1];
    StringBuilder sb = new StringBuilder();
    if (photos > 0) {
      sb.append(codePointToString(0x1F4F7)).append(" ").append(photos).append(" ");
      sb.append(ResourceUtils.getFormattedString(photos > 1 ? R.string.photos : R.string.photo));
    }
    if (videos > 0) {
      if (photos > 0) {
        sb.append(", ");
      }
      sb.append(codePointToString(0x1F4F9)).append(" ").append(videos).append(" ");
      sb.append(ResourceUtils.getFormattedString(videos > 1 ? R.string.videos : R.string.video));
    }
    return sb.toString();
  }

  /**
   * Character.toChars returns two chars, a surrogate pair, for code points above 0xFFFF like the
   * ones passed here; a cast to char would truncate them.
   */
  private static String codePointToString(int codePoint) {
    return new String(Character.toChars(codePoint));
  }

}
