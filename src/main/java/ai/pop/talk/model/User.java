package ai.pop.talk.model;

/**
 * A registered user as the backend stores it (POST /user, GET /user/{id}) and as the local user
 * table keeps it (as Gson JSON). The phone number is the user id; udid is the FCM push id.
 */
public class User {

    private final String phoneNumber;
    private final String udid;
    private final String name;
    private final String acquirerId;
    private final String acquirerChannel;
    private final String acquirerInviteOrigin;
    private final String acquirerMessageId;
    private final int generation;
    private final String deviceType;

    public User(final String phoneNumber,
                final String udid,
                final String name,
                final String acquirerId,
                final String acquirerChannel,
                final String acquirerInviteOrigin,
                final String acquirerMessageId,
                final int generation,
                final String deviceType) {
        this.phoneNumber = phoneNumber;
        this.udid = udid;
        this.name = name;
        this.acquirerId = acquirerId;
        this.acquirerChannel = acquirerChannel;
        this.acquirerInviteOrigin = acquirerInviteOrigin;
        this.acquirerMessageId = acquirerMessageId;
        this.generation = generation;
        this.deviceType = deviceType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUdid() {
        return udid;
    }

    public String getName() {
        return name;
    }

    public String getAcquirerId() {
        return acquirerId;
    }

    public String getAcquirerChannel() {
        return acquirerChannel;
    }

    public String getAcquirerInviteOrigin() {
        return acquirerInviteOrigin;
    }

    public String getAcquirerMessageId() {
        return acquirerMessageId;
    }

    public int getGeneration() {
        return generation;
    }
}
