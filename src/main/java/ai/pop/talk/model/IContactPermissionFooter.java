/*
 * Non-sticky footer item for multi-type adapters. For any adapter it reports the contact footer
 * layout, the same layout its superclass constructor receives.
 */
package ai.pop.talk.model;

import ai.pop.talk.R;
import ai.pop.talk.ui.ItemWrapper;
import ai.pop.talk.ui.MultiTypeAdapter;

public class IContactPermissionFooter extends ItemWrapper {

    public IContactPermissionFooter() {
        super(R.layout.contact_footer, false, null);
    }

    @Override
    public int getItemLayoutId(MultiTypeAdapter adapter) {
        return R.layout.contact_footer;
    }

    @Override
    public boolean shouldSticky (){
        return false;
    }
}
