package ai.pop.talk.database;

/**
 * Access to the UserDetails table; UserDetailsDao2 is the implementation.
 */
public interface UserDetailsDao {
    /**
     * Inserts the row, replacing any row with the same id.
     */
    void saveUser(UserDetailEntity user);

    /**
     * Returns null when no row has this id.
     */
    UserDetailEntity findUser(String userId);
}
