/*
 * Callbacks for selecting group contacts: one for a single contact and one for a select-all
 * toggle, each given the view holder involved.
 */
package ai.pop.talk.listeners;

import ai.pop.talk.groups.models.SelectableContactItem;
import ai.pop.talk.groups.ui.SelectableContactViewHolder;

public interface GroupContactSelectionListener {
    void onContactSelected(SelectableContactViewHolder holder, SelectableContactItem item);

    void onSelectAllChanged(SelectableContactViewHolder holder, boolean isSelected);
}
