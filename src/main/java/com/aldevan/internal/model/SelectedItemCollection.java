package com.aldevan.internal.model;

import android.content.Context;
import android.os.Bundle;

import com.aldevan.AppResources;
import com.aldevan.MediaUtils;
import com.aldevan.internal.entity.IncapableCause;
import com.aldevan.internal.entity.Item;
import com.aldevan.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The items picked so far, in the order they were picked, and whether they are photos, videos or
 * both. Saved to and restored from a Bundle under "state_selection" and "state_collection_type".
 */
public class SelectedItemCollection {

    public static final String STATE_SELECTION = "state_selection";
    public static final String STATE_COLLECTION_TYPE = "state_collection_type";

    /** Nothing picked yet. */
    public static final int COLLECTION_UNDEFINED = 0x00;
    /** Only photos picked. */
    public static final int COLLECTION_IMAGE = 0x01;
    /** Only videos picked. */
    public static final int COLLECTION_VIDEO = 0x02;
    /** Photos and videos picked. */
    public static final int COLLECTION_MIXED = COLLECTION_IMAGE | COLLECTION_VIDEO;

    /** What countOf gives for an item that is not picked. */
    public static final int UNCHECKED = Integer.MIN_VALUE;

    private final Context context;
    private Set<Item> items = new LinkedHashSet<>();
    private int collectionType = COLLECTION_UNDEFINED;

    public SelectedItemCollection(Context context) {
        this.context = context;
    }

    /** Restores a selection saved by saveState; a null bundle starts empty. */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            items = new LinkedHashSet<>();
            collectionType = COLLECTION_UNDEFINED;
            return;
        }
        List<Item> saved = savedInstanceState.getParcelableArrayList(STATE_SELECTION);
        items = saved == null ? new LinkedHashSet<>() : new LinkedHashSet<>(saved);
        collectionType = savedInstanceState.getInt(STATE_COLLECTION_TYPE, COLLECTION_UNDEFINED);
    }

    public void saveState(Bundle outState) {
        outState.putParcelableArrayList(STATE_SELECTION, new ArrayList<>(items));
        outState.putInt(STATE_COLLECTION_TYPE, collectionType);
    }

    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        saveState(bundle);
        return bundle;
    }

    /** Replaces the selection, e.g. with one edited on another screen. */
    public void setSelection(List<Item> selection, int type) {
        items = selection == null ? new LinkedHashSet<>() : new LinkedHashSet<>(selection);
        collectionType = items.isEmpty() ? COLLECTION_UNDEFINED : type;
        if (collectionType == COLLECTION_UNDEFINED) {
            refineCollectionType();
        }
    }

    public boolean add(Item item) {
        boolean added = items.add(item);
        if (added) {
            if (collectionType == COLLECTION_UNDEFINED) {
                collectionType = item.isImage() ? COLLECTION_IMAGE : item.isVideo() ? COLLECTION_VIDEO : COLLECTION_UNDEFINED;
            } else if ((collectionType == COLLECTION_IMAGE && item.isVideo())
                    || (collectionType == COLLECTION_VIDEO && item.isImage())) {
                collectionType = COLLECTION_MIXED;
            }
        }
        return added;
    }

    public boolean remove(Item item) {
        boolean removed = items.remove(item);
        if (removed) {
            refineCollectionType();
        }
        return removed;
    }

    private void refineCollectionType() {
        boolean hasImage = false;
        boolean hasVideo = false;
        for (Item item : items) {
            hasImage |= item.isImage();
            hasVideo |= item.isVideo();
        }
        collectionType = (hasImage ? COLLECTION_IMAGE : 0) | (hasVideo ? COLLECTION_VIDEO : 0);
    }

    public boolean isSelected(Item item) {
        return items.contains(item);
    }

    public int count() {
        return items.size();
    }

    public boolean maxReached() {
        return items.size() >= SelectionSpec.getInstance().maxSelectable;
    }

    /** The item's place in the selection, from 1, or {@link #UNCHECKED} when it is not picked. */
    public int countOf(Item item) {
        int index = 0;
        for (Item selected : items) {
            index++;
            if (selected.equals(item)) {
                return index;
            }
        }
        return UNCHECKED;
    }

    /**
     * Why the item cannot be added to the selection, or null when it can: the selection is full,
     * the item's type is not one of the wanted types, or photos and videos may not be mixed.
     */
    public IncapableCause getItemError(Item item) {
        SelectionSpec spec = SelectionSpec.getInstance();
        if (maxReached()) {
            return new IncapableCause(context.getString(AppResources.StringRes.error_over_count, spec.maxSelectable));
        }
        if (!isAcceptable(spec, item)) {
            return new IncapableCause(context.getString(AppResources.StringRes.error_file_type));
        }
        if (spec.mediaTypeExclusive && typeConflict(item)) {
            return new IncapableCause(context.getString(AppResources.StringRes.error_type_conflict));
        }
        return null;
    }

    /**
     * A type the picker knows must be one of the wanted types; a photo or video of a type it does
     * not know is taken when some wanted type is of the same kind.
     */
    private static boolean isAcceptable(SelectionSpec spec, Item item) {
        boolean known = false;
        for (MediaUtils type : MediaUtils.values()) {
            known |= type.getMimeTypeName().equalsIgnoreCase(item.mimeType);
        }
        for (MediaUtils type : spec.mimeTypeSet) {
            if (known ? type.getMimeTypeName().equalsIgnoreCase(item.mimeType)
                    : (type.isImage() && item.isImage()) || (type.isVideo() && item.isVideo())) {
                return true;
            }
        }
        return false;
    }

    private boolean typeConflict(Item item) {
        return (item.isImage() && (collectionType == COLLECTION_VIDEO || collectionType == COLLECTION_MIXED))
                || (item.isVideo() && (collectionType == COLLECTION_IMAGE || collectionType == COLLECTION_MIXED));
    }
}
