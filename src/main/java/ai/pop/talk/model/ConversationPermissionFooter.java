/*
 * Non-sticky footer item for the conversation list. For any adapter it reports the contact footer
 * layout, the same layout passed to its superclass constructor.
 */
package ai.pop.talk.model;

import ai.pop.talk.R;
import ai.pop.talk.ui.ConversationAdapter;
import ai.pop.talk.ui.ListItem;

public class ConversationPermissionFooter extends ListItem {

    public ConversationPermissionFooter() {
        super(R.layout.contact_footer, false, null);
    }

    @Override
    public int getItemLayoutId(ConversationAdapter adapter) {
        return R.layout.contact_footer;
    }

    @Override
    public boolean shouldSticky (){
        return false;
    }
}
