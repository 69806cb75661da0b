/*
 * List item that shows the custom header layout and carries no data.
 */
package ai.pop.talk.model;

import ai.pop.talk.R;
import ai.pop.talk.ui.ListItem;

public class CustomHeader extends ListItem {

    public CustomHeader() {
        super(R.layout.custom_header, false, null);
    }
}
