package ai.pop.talk.model;

/**
 * One receiver entry of an SMS invite request (serialised with Gson into SMSBody.contacts).
 */
public class ContactInfo {
    private String name;
    private String phoneNumber;
    private String reason;

    public ContactInfo() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
