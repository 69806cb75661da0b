package ai.pop.talk.database;

/**
 * One row of the Room table UserDetails: a user id (the phone number) and the user as Gson JSON.
 */
public class UserDetailEntity {
    private final String id;
    private final String data;

    public UserDetailEntity(String id, String data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }
}
