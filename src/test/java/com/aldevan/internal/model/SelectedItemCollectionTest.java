/*
 * Checks the picker's selection model against the spec that setUp fetches; the tests change that
 * spec's fields and expect the collection to follow, so the two share the same spec object. Each
 * test builds items from a one-row cursor with item(), then turns a refusal cause into the words
 * the user sees with message(). Assertions therefore compare exact toast text, and a null cause
 * means the item may be picked.
 */
package com.aldevan.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;

import com.aldevan.MediaUtils;
import com.aldevan.internal.entity.IncapableCause;
import com.aldevan.internal.entity.Item;
import com.aldevan.internal.entity.SelectionSpec;

import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The picker's selection rules: numbering, the limit and which types may be picked together. */
@RunWith(RobolectricTestRunner.class)
public class SelectedItemCollectionTest {

    private Context context;
    private SelectionSpec spec;
    private SelectedItemCollection selection;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Fetched before each test; every limit or type set that a test assigns below goes on this
        // object.
        spec = SelectionSpec.getCleanInstance();
        selection = new SelectedItemCollection(context);
    }

    @Test
    public void itemsAreNumberedInPickOrderUpToTheLimit() {
        spec.maxSelectable = 2;
        Item first = item(1, "image/jpeg");
        Item second = item(2, "image/png");
        Item third = item(3, "image/jpeg");

        // The items are added against id order on purpose, so numbering by pick order and
        // numbering by id give different results: second gets 1 and first gets 2.
        selection.add(second);
        selection.add(first);

        assertEquals(1, selection.countOf(second));
        assertEquals(2, selection.countOf(first));
        // An item that is not in the selection reports Integer.MIN_VALUE rather than 0 or -1.
        assertEquals(Integer.MIN_VALUE, selection.countOf(third));
        assertTrue(selection.maxReached());
        // With maxSelectable 2 and two items held, a third is refused, and the limit appears in
        // the text.
        assertEquals("You can select up to 2 items", message(selection.getItemError(third)));

        // Removing the item numbered 1 moves first from 2 down to 1, and with one of the two slots
        // free, third is no longer refused.
        selection.remove(second);
        assertEquals(1, selection.countOf(first));
        assertFalse(selection.maxReached());
        assertNull(selection.getItemError(third));
    }

    @Test
    public void typesMustBeWantedAndMayMixOnlyWhenAllowed() {
        spec.maxSelectable = 32;
        Item photo = item(1, "image/jpeg");
        Item video = item(2, "video/mp4");
        selection.add(photo);

        // The spec from setUp refuses a video while a photo is held.
        assertEquals("Photos and videos can't be selected together", message(selection.getItemError(video)));
        spec.mediaTypeExclusive = false; // as the conversation opens the picker
        assertNull(selection.getItemError(video));

        // Once the wanted set is narrowed to JPEG and PNG, the video is refused for its type
        // rather than for mixing, and so is a GIF, even though it is a photo.
        spec.mimeTypeSet = EnumSet.of(MediaUtils.JPEG, MediaUtils.PNG);
        assertEquals("This file type can't be sent", message(selection.getItemError(video)));
        assertEquals("This file type can't be sent", message(selection.getItemError(item(3, "image/gif"))));
        // A photo type the picker does not know is taken when photos are wanted.
        assertNull(selection.getItemError(item(4, "image/x-portable-anymap")));
    }

    private static Item item(long id, String mimeType) {
        // The row supplies the id, MIME type, a size of 1000 and a zero duration that each item is
        // built from.
        try (MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "mime_type", "_size", "duration"})) {
            cursor.addRow(new Object[]{id, mimeType, 1000L, 0L});
            // A new cursor sits before its first row, so it must be moved onto the row before it
            // is read.
            cursor.moveToFirst();
            return Item.fromCursor(cursor);
        }
    }

    /** The text the user is shown for the cause (null when the item may be picked). */
    private String message(IncapableCause cause) {
        if (cause == null) {
            return null;
        }
        // The text is read back from the most recent toast, so this helper only works for causes
        // that handleCause shows as a toast.
        IncapableCause.handleCause(context, cause);
        return ShadowToast.getTextOfLatestToast();
    }
}
