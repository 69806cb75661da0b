/*
 * Wraps a Contact with a selection flag, copying its image, name, number and conversation id.
 * Equality is by contact number against other SelectableContactItems, and the picker's contains
 * and indexOf lookups rely on this.
 */
package ai.pop.talk.groups.models;

import ai.pop.talk.model.Contact;

public class SelectableContactItem extends Contact {

    private boolean selected = false;

    public SelectableContactItem(final Contact contact, final boolean selected) {
        super(contact.getContactImage(), contact.getContactName(), contact.getContactNumber());
        super.setConversationId(contact.getConversationId());
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj != null && obj instanceof SelectableContactItem &&
                this.contactNumber
                .equals(((Contact) obj).getContactNumber());
    }
}
