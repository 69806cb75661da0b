/*
 * List item built on the header layout that carries one prefix string, fixed at construction.
 */
package ai.pop.talk.model;

import ai.pop.talk.R;
import ai.pop.talk.ui.ListItem;

public class ItemHeader extends ListItem {
    private final String prefix;

    public String getPrefix() {
        return prefix;
    }

    public ItemHeader(String prefix) {
        super(R.layout.header, true, null);
        this.prefix = prefix;
    }
}
