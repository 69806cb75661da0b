/*
 * Wraps a list item with its layout id, a sticky flag and an optional target object, and gives the
 * adapter a view binder looked up from a pool by that layout id. The binder is looked up once and
 * cached on the wrapper. Factory methods build contact wrappers for the single-contact and
 * conversation-list layouts. Two wrappers count as equal when both targets are Contacts with the
 * same contact number.
 */
package ai.pop.talk.ui;

import ai.pop.talk.R;
import ai.pop.talk.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ItemWrapper<T> implements LayoutIdProvider, ItemModel {

    private final int itemLayoutId;
    private final boolean shouldSticky;
    private final T target;
    private ItemBinder viewBinder;

    protected ItemWrapper(int itemLayoutId, boolean shouldSticky, T target) {
        this.itemLayoutId = itemLayoutId;
        this.shouldSticky = shouldSticky;
        this.target = target;
    }

    public T getTarget() {
        // A null target makes the wrapper its own target, so a subclass can stand in as the item
        // itself.
        return target == null ? (T) this : target;
    }

    public final ItemBinder provideViewBinder(MultiTypeAdapter adapter, android.support.v4.util.SparseArrayCompat<? extends ItemBinder> binderPool, int position) {
        // The first call looks up the binder by this item's layout id and caches it. Later calls
        // return the cached binder even if another adapter or pool is passed.
        if ( viewBinder == null )
            viewBinder = binderPool.get( getItemLayoutId( adapter ) );
        return viewBinder;
    }

    public boolean shouldSticky() {
        return shouldSticky;
    }

    @Override
    public int getItemLayoutId(MultiTypeAdapter adapter) {
        return itemLayoutId;
    }

    public static ItemWrapper<Contact> createContact( Contact contact ) {
        return new ItemWrapper<>( R.layout.single_contact_view, false, contact );
    }

    public static List<ItemWrapper<Contact>> createRecentConversationList(
                                                List<Contact> recentConversationList )
    {
        List<ItemWrapper<Contact>> items = new ArrayList<>();
        // One non-sticky wrapper per contact, in the same order. An empty input list gives an
        // empty list.
        for ( Contact contact : recentConversationList )
        {
            items.add( new ItemWrapper<>( R.layout.all_conversation_item, false, contact ) );
        }
        return items;
    }

    @Override
    public boolean equals(Object obj )
    {
        Object thisTarget = getTarget();
        Object objectTarget = obj instanceof ItemWrapper
                ? ( ( ItemWrapper<?> ) obj ).getTarget()
                : ( ( ListItem ) obj ).getTarget();

        // Contacts are matched only by contact number, so two different Contact objects with equal
        // numbers count as the same item. Any other pair falls back to identity.
        if ( ( thisTarget instanceof Contact ) && ( objectTarget != null ) && ( objectTarget instanceof Contact ) )
        {
            Contact ok = ( Contact ) getTarget();
            String objectNumber = ( ( Contact ) objectTarget ).getContactNumber();

            return objectNumber.equals( ok.getContactNumber() );
        }

        return super.equals( obj );
    }
}
