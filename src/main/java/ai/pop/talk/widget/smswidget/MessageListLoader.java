/*
 * Builds a single newest-first message list for one address by merging its SMS messages with its
 * MMS messages from the last 90 days. load() runs the queries and stores the result, and
 * getMessages() returns it, so getMessages() is null until load() has been called. The static
 * loadMmsImages is separate from that list: it returns a copy of an MMS message whose image parts
 * hold bitmaps scaled to the widget's maximum image size.
 */
package ai.pop.talk.widget.smswidget;

import ai.pop.talk.R;
import ai.pop.talk.sms.MessagePart;
import ai.pop.talk.sms.MmsLoader;
import ai.pop.talk.sms.MmsMessage;
import ai.pop.talk.sms.SmsMessage;
import ai.pop.talk.sms.SmsMessageQuery;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MessageListLoader {

    private final Context context;
    private final String address;
    /**
     * Stays null until load() runs, and getMessages() hands out this same list rather than a copy.
     */
    private List<SmsMessage> messages;

    public MessageListLoader(Context context, String address) {
        this.context = context;
        this.address = address;
    }

    public void load() {
        messages = queryMessages(address);
    }

    private List<SmsMessage> queryMessages(String address) {
        SmsMessageQuery smsQuery =
                new SmsMessageQuery.Builder().setAddress(address).setOrder(SmsMessageQuery.SortOrder.DESCENDING).build();

        List<SmsMessage> queryMessages = smsQuery.getMessages(context);

        // MMS: only messages from the last 90 days
        Calendar singleYearAgo = Calendar.getInstance();
        singleYearAgo.add(Calendar.DAY_OF_YEAR, -90);
        long startTimeMillis = singleYearAgo.getTimeInMillis();

        MmsLoader mmsLoader = new MmsLoader.Builder()
                .setAddress(address)
                .setSinceMillis(startTimeMillis)
                .setOrder(MmsLoader.SortOrder.DESCENDING)
                .build();
        List<MmsMessage> mmsMessages = mmsLoader.load(context);

        // The MMS results are appended to the SMS result list itself, which the language allows
        // only because MmsMessage is an SmsMessage.
        queryMessages.addAll(mmsMessages);

        // Each list arrives already sorted newest first, so this sort interleaves them by
        // timestamp; Collections.sort is stable, so an SMS and an MMS with equal timestamps keep
        // SMS-first order.
        Collections.sort(queryMessages, (smsMessage, t1) -> compareByDateDescending(smsMessage, t1));

        return queryMessages;
    }

    private static int compareByDateDescending(SmsMessage smsMessage, SmsMessage t1) {
        // The arguments are swapped to sort newest first: with t1 at 2000 and smsMessage at 1000
        // the result is positive, so smsMessage sorts after t1. Long.compare cannot overflow the
        // way subtracting timestamps could.
        return Long.compare(t1.getTimestampMillis(), smsMessage.getTimestampMillis());
    }

    public List<SmsMessage> getMessages() {
        return messages;
    }

    // Loads and scales the images of an MMS message; returns it unchanged when its first part has no image id
    public static MmsMessage loadMmsImages(Context context, MmsMessage message) {
        List<MessagePart> parts = message.getParts();
        // An empty part list does not return early; it goes on to build a copy with no parts.
        if (parts.size() > 0 && parts.get(0).getImageId() == null) {
            return message;
        }

        MmsLoader mmsLoader = new MmsLoader.Builder().build();

        // The dimension resource is converted to pixels and truncated to an int.
        int maxWidth = (int) (context.getResources().getDimension(R.dimen.sms_widget_image_max_width));
        int maxHeight = (int) context.getResources().getDimension(R.dimen.sms_widget_image_max_height);

        List<MessagePart> cachedParts = new ArrayList<>();

        for(MessagePart part : message.getParts()) {
            if(part.getType() == MessagePart.PartType.IMAGE) {
                String imageId = part.getImageId();
                Bitmap bitmap = mmsLoader.loadBitmap(context, imageId, maxWidth, maxHeight);
                bitmap = WidgetMessageHelper.scaleBitmap(bitmap, maxWidth, maxHeight);
                // Each image part is replaced by a new part holding the scaled bitmap and the same
                // image id; other parts are reused as they are, and part order is kept.
                cachedParts.add(new MessagePart(bitmap, imageId));
            } else {
                cachedParts.add(part);
            }
        }

        return new MmsMessage(
                message.getReceiverId(),
                message.getTimestampMillis(),
                message.isReceived(),
                message.isRead(),
                cachedParts
        );
    }

}
