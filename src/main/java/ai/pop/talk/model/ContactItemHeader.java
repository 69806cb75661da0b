/*
 * Header list item that carries a text prefix, built on the header layout, with true and null
 * passed as the other superclass arguments.
 */
package ai.pop.talk.model;

import ai.pop.talk.R;
import ai.pop.talk.ui.ItemWrapper;

public class ContactItemHeader extends ItemWrapper {

    private final String prefix;

    public String getPrefix() {
        return prefix;
    }

    public ContactItemHeader(final String header) {
        super(R.layout.header, true, null);
        this.prefix = header;
    }
}
