/*
 * Reads MMS rows from the system provider, filtered by a date cutoff and optionally by box and
 * read state. Each row that passes an address check becomes an MmsMessage holding its text and
 * image parts. Image parts carry only their part id; callers decode the pixels later with
 * loadBitmap, which shrinks them through computeSampleSize. All filters are fixed by the Builder
 * at build time, and load can run repeatedly against any Context. Results come back sorted by
 * timestamp in the chosen order.
 */
package ai.pop.talk.sms;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Telephony;

import logging.core.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Loads MMS messages from the system MMS provider.
//
// Addresses and parts of each message are queried separately from the message itself.
public class MmsLoader {

    /**
     * Only the since time, address filter and sort order can be set here. Box stays ANY, and read
     * state and limit stay null, which queryMessages treats as no filter.
     */
    public static class Builder {
        private Long sinceMillis = null;
        private String address = null;
        private Boolean readState = null;
        private SortOrder order = SortOrder.ASCENDING;
        private MessageBox box = MessageBox.ANY;
        private Integer limit = null;

        public Builder setSinceMillis(Long sinceMillis) {
            this.sinceMillis = sinceMillis;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setOrder(SortOrder order) {
            this.order = order;
            return this;
        }

        public MmsLoader build() {
            return new MmsLoader(address, box, sinceMillis, readState, order, limit);
        }
    }

    public enum SortOrder { ASCENDING, DESCENDING }
    public enum MessageBox { INCOMING, OUTGOING, ANY }

    private final String address;
    private final MessageBox box;
    private final Long sinceMillis;
    private final Boolean readState;
    private final SortOrder order;
    private Integer limit = null;

    private MmsLoader(String address, MessageBox box, Long sinceMillis, Boolean readState,
                      SortOrder order, Integer limit) {
        this.address = address;
        this.box = box;
        this.sinceMillis = sinceMillis;
        this.readState = readState;
        this.order = order;
        this.limit = limit;
    }

    /**
     * The provider query already sorts by DATE. This comparator sorts again on timestamp and
     * negates the comparison for DESCENDING, so larger timestamps come first.
     */
    public List<MmsMessage> load(Context context) {
        List<MmsMessage> result = queryMessages(context);
        // Sort by timestamp in the requested order.
        Collections.sort(result, (m1, m2) -> {
            int result1 = Long.compare(m1.getTimestampMillis(), m2.getTimestampMillis());
            return order == SortOrder.ASCENDING ? result1: -result1;
        });
        return result;
    }

    @TargetApi(19)
    private int getBoxValue() {
        switch (box) {
            case ANY:
                return 0;
            case INCOMING:
                return Telephony.Mms.MESSAGE_BOX_INBOX;
            case OUTGOING:
                return Telephony.Mms.MESSAGE_BOX_SENT;
        }
        // can't happen
        return 0;
    }

    /**
     * Returns true when no sender filter is set. Otherwise it returns true when any address row of
     * the message contains the filter or is contained in it, so "+4930123" and "30123" match. It
     * returns false when the cursor is null or empty.
     */
    private boolean matchesSender(Context context, String sender, String messageId) {
        if (sender == null) {
            return true;
        }
        Uri addrUri = Uri.parse("content://mms/" + messageId + "/addr");
        try (Cursor addrCursor = context.getContentResolver().query(addrUri, null, null,
                null, null)) {
            if (addrCursor != null && addrCursor.moveToFirst()) {
                do {
                    String address = addrCursor.getString(addrCursor.getColumnIndexOrThrow("address"));
                    if (sender.contains(address) || address.contains(sender)) {
                        return true;
                    }
                } while (addrCursor.moveToNext());
            }
        }
        return false;
    }

    @TargetApi(19)
    private List<MmsMessage> queryMessages(Context context) {
        List<MmsMessage> result = new ArrayList<>();
        long timeCutoff = sinceMillis == null ? 0 : sinceMillis;
        int boxValue = getBoxValue();
        StringBuilder selectionBuilder = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        selectionBuilder.append(Telephony.Mms.DATE + " > ?");
        // MMS timestamps are stored in seconds
        selectionArgs.add(Long.toString(timeCutoff / 1000));
        if (boxValue != 0) {
            selectionBuilder.append(" AND " + Telephony.Mms.MESSAGE_BOX + " = ?");
            selectionArgs.add(Integer.toString(boxValue));
        }
        if (readState != null) {
            selectionBuilder.append(" AND " + Telephony.Mms.READ + " IS ?");
            selectionArgs.add(readState ? "1": "0");
        }
        String sortBy = Telephony.Mms.DATE + " " + (order == SortOrder.DESCENDING ? "desc" : "asc");
        if (limit != null) {
            // The limit rides on the sort clause, so the provider applies it before the sender
            // check below. When an address is set, fewer than limit messages can come back.
            sortBy += " LIMIT " + limit;
        }
        String selection = selectionBuilder.toString();
        String[] arguments = selectionArgs.toArray(new String[selectionArgs.size()]);

        Uri uri = Uri.parse("content://mms/");
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection,
                arguments, sortBy)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String messageId = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Mms._ID));
                    // Only inbox rows count as received; any other MESSAGE_BOX value is treated as
                    // sent.
                    boolean received = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Mms.MESSAGE_BOX)) == Telephony.Mms.MESSAGE_BOX_INBOX;
                    // The sender check costs one extra provider query per row. It runs before
                    // loadParts, so rejected rows cost no part queries.
                    if (!matchesSender(context, address, messageId)) {
                        continue;
                    }
                    // Seconds are turned back into milliseconds, e.g. 1700000000 becomes
                    // 1700000000000.
                    long timestampMillis = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms.DATE)) * 1000;
                    // Any READ value other than "0" counts as read.
                    boolean read = !cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Mms.READ)).equals("0");
                    List<MessagePart> parts = loadParts(context, messageId);
                    // The message is built with the address filter given to the builder, not an
                    // address read from the row.
                    result.add(new MmsMessage(address, timestampMillis, received, read, parts));
                } while (cursor.moveToNext());
            }
        }
        return result;
    }

    /**
     * Collects the text and image parts of one message in cursor order; parts of any other content
     * type are skipped.
     */
    private List<MessagePart> loadParts(Context context, String messageId) {
        List<MessagePart> result = new ArrayList<>();
        String selection = Telephony.Mms.Part.MSG_ID + "=" + messageId;
        Uri partUri = Uri.parse("content://mms/part");
        try (Cursor cur = context.getContentResolver().query(partUri, null, selection, null, null)) {
            if (cur != null && cur.moveToFirst()) {
                do {
                    String pid = cur.getString(cur.getColumnIndex(Telephony.Mms.Part._ID));
                    String contentType = cur.getString(cur.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));
                    if ("image/jpeg".equals(contentType) || "image/bmp".equals(contentType) ||
                            "image/gif".equals(contentType) || "image/jpg".equals(contentType) ||
                            "image/png".equals(contentType)) {
                        // Only the part id is kept; the image itself is loaded with loadBitmap.
                        result.add(new MessagePart((String) null, pid));
                    } else if ("text/plain".equals(contentType)) {
                        String body;
                        // A non-null _DATA column means the text is stored as a file and read
                        // through the part's stream; otherwise it sits inline in the TEXT column.
                        if (cur.getString(cur.getColumnIndex(Telephony.Mms.Part._DATA)) != null) {
                            body = readTextPart(context, pid);
                        } else {
                            body = cur.getString(cur.getColumnIndex(Telephony.Mms.Part.TEXT));
                        }
                        result.add(new MessagePart(body));
                    }
                } while (cur.moveToNext());
            }
        }
        return result;
    }

    /**
     * Decodes the part twice: first only its bounds, to choose a power-of-two sample size for the
     * requested size, then the pixels at that size. It returns null when opening or reading the
     * stream fails or decoding runs out of memory.
     */
    public Bitmap loadBitmap(Context context, String imageId, int reqWidth, int reqHeight) {
        Uri partUri = Uri.parse("content://mms/part/" + imageId);
        Bitmap bitmap = null;
        try {
            try (InputStream input = context.getContentResolver().openInputStream(partUri)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, options);

                // A second stream is needed because the bounds pass has already consumed the
                // first.
                try (InputStream sampleInput = context.getContentResolver().openInputStream(partUri)) {
                    // Calculate inSampleSize
                    options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);

                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeStream(sampleInput, null, options);
                }
            }
        } catch (IOException | OutOfMemoryError e) {
            Logger2.logError(e);
        }
        return bitmap;
    }

    /**
     * Doubles the sample size while half of each side, divided by it, still reaches the request.
     * For a 4000x3000 image and a 1000x750 request the halves are 2000 and 1500. The sizes 1 and 2
     * pass and 4 does not, so it returns 4 and the decode yields 1000x750. An image already within
     * the request gives 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // halved height and width at least as large as the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Reads the part as UTF-8 line by line and joins the lines with no separator, so "a\nb"
     * becomes "ab". A null stream gives an empty string, and a read failure gives whatever was
     * read before it.
     */
    private String readTextPart(Context context, String pid) {
        Uri partUri = Uri.parse("content://mms/part/" + pid);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = context.getContentResolver().openInputStream(partUri);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }
        } catch (IOException e) {
            Logger2.logError(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger2.logError(e);
                }
            }
        }
        return sb.toString();
    }
}
