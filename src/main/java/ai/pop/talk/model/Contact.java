package ai.pop.talk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One address-book entry: picture, display name and number (stored without a leading '+').
 * A contact that is not in the address book is built with its number as its name, so the name
 * and the number are equal.
 */
public class Contact implements Parcelable {

    protected String contactImage;
    protected String contactName;
    protected String contactNumber;
    protected String conversationId;
    protected boolean suggestedContact;

    public Contact() {
    }

    public Contact(String contactImage, String contactName, String contactNumber) {
        this.contactImage = contactImage;
        this.contactName = contactName;
        this.contactNumber = contactNumber;
    }

    protected Contact(Parcel in) {
        contactImage = in.readString();
        contactName = in.readString();
        contactNumber = in.readString();
        conversationId = in.readString();
        suggestedContact = in.readByte() != 0;
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public String getContactImage() {
        return contactImage;
    }

    public void setContactImage(String contactImage) {
        this.contactImage = contactImage;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    /**
     * Null until a conversation with this contact is known.
     */
    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setSuggestedContact(boolean suggestedContact) {
        this.suggestedContact = suggestedContact;
    }

    /**
     * A contact needs both a number and a name to be shown or messaged.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(contactNumber) && !TextUtils.isEmpty(contactName);
    }

    /**
     * True when the name came from the address book, i.e. it is set and differs from the number
     * (contacts made up for unknown numbers carry the number as their name).
     */
    public boolean isAvailableInAddressBook() {
        return !TextUtils.isEmpty(contactName) && !contactName.equals(contactNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contactImage);
        dest.writeString(contactName);
        dest.writeString(contactNumber);
        dest.writeString(conversationId);
        dest.writeByte((byte) (suggestedContact ? 1 : 0));
    }

    @Override
    public String toString() {
        return "Contact{" +
                "contactName='" + contactName + '\'' +
                ", contactNumber='" + contactNumber + '\'' +
                ", conversationId='" + conversationId + '\'' +
                ", suggestedContact=" + suggestedContact +
                '}';
    }
}
