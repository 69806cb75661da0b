/*
 * Static helpers for the SMS widget. They send MMS images and plain SMS through the send_message
 * Transaction, log SMS send analytics, shrink bitmaps to fit the widget's maximum image box, and
 * build a local outgoing MmsMessage from bitmaps. scaleBitmap is also used by
 * MessageListLoader.loadMmsImages, so both image paths share the same size limits.
 */
package ai.pop.talk.widget.smswidget;

import ai.pop.talk.R;
import ai.pop.talk.model.DeliveryMode;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.SendMessageEventProperties;
import ai.pop.talk.sms.MessagePart;
import ai.pop.talk.sms.MmsMessage;
import ai.pop.talk.sms.SmsMessage;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.TalkUtils;

import android.content.Context;
import android.graphics.Bitmap;

import com.appscope.prefs.AppContextHolder;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WidgetMessageHelper {

    public static void sendMms(Context context, String address, List<Bitmap> images) {
        Settings settings = new Settings();
        Transaction transaction = new Transaction(context, settings);
        // A null text gives a message made of images only.
        Message message = new Message(null, address);

        message.setImages(images.toArray(new Bitmap[images.size()]));
        transaction.sendNewMessage(message, 0L);
    }

    public static void sendSms(SmsMessage smsMessage) {
        // The pending id for the receiver is dropped before the message is handed to the
        // Transaction.
        TalkUtils.removePendingId(smsMessage.getReceiverId());
        Settings settings = new Settings();
        // The application context from AppContextHolder is used, so callers need not pass a
        // Context.
        Transaction transaction = new Transaction(AppContextHolder.getContext(), settings);
        Message message = new Message(smsMessage.getText(), smsMessage.getPhoneNumber());
        transaction.sendNewMessage(message, 0L);

        trackSendEvent();
    }

    private static void trackSendEvent() {
        final SendMessageEventProperties eventProperties =
                new SendMessageEventProperties(
                        false,
                        true,
                        false,
                        false,
                        false,
                        null,
                        0,
                        0,
                        MessageContext.APP,
                        UUID.randomUUID().toString(),
                        MessageHelper.generateMessageId(),
                        null,
                        null,
                        null,
                        false,
                        false,
                        false,
                        false,
                        null,
                        DeliveryMode.SMS.getDeliveryMode());

        AnalyticsEvents.logSendMessage(eventProperties);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Scale down the image to a size max sized needed by the widget
        if (bitmapWidth >= maxWidth || bitmapHeight >= maxHeight) {
            // With a zero or negative limit the original bitmap is returned unscaled.
            if(maxHeight > 0 && maxWidth > 0) {
                float bitmapAspectRatio = (float) bitmapWidth / bitmapHeight;
                float maxAspectRatio = (float) maxWidth / maxHeight;
                if(maxAspectRatio > bitmapAspectRatio) {
                    // We're limited by height
                    bitmapHeight = maxHeight;
                    // The int cast truncates; a ratio of 1/3 at height 400 gives 133.33, which
                    // becomes width 133.
                    bitmapWidth = (int) (bitmapHeight * bitmapAspectRatio);
                } else {
                    // We're limited by width
                    bitmapWidth = maxWidth;
                    bitmapHeight = (int) (bitmapWidth / bitmapAspectRatio);
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
            }
        }

        return bitmap;
    }

    public static MmsMessage createMmsMessage(Context context, String address, List<Bitmap> images) {
        long now = System.currentTimeMillis();

        List<MessagePart> mmsImages = new ArrayList<>();

        int maxWidth = (int) context.getResources().getDimension(R.dimen.sms_widget_image_max_width);
        int maxHeight = (int) context.getResources().getDimension(R.dimen.sms_widget_image_max_height);
        for(Bitmap bitmap : images) {
            Bitmap resized = scaleBitmap(bitmap, maxWidth, maxHeight);
            // The part has no image id because the bitmap does not come from a stored message.
            MessagePart part = new MessagePart(resized, null);
            mmsImages.add(part);
        }

        // The address fills the receiver-id slot, and the message is stamped now as sent (not
        // received) and already read.
        return new MmsMessage(
                address,
                now,
                false, /*received*/
                true, /*read*/
                mmsImages
        );
    }
}
