package ai.pop.talk.database;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import com.appscope.prefs.AppContextHolder;

/**
 * Room database holding the UserDetails table (user id to user JSON). Room finds the
 * implementation, PopRoomDatabase_Impl, by name.
 */
public abstract class PopRoomDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "pop_room";
    private static PopRoomDatabase instance = null;

    /**
     * Built on first use with the application context from AppContextHolder. Main-thread access is
     * allowed because PopDatabaseHelper.saveUser/getUser are called from any thread, as the rest
     * of PopDatabaseHelper is.
     */
    public static synchronized PopRoomDatabase getInstance() {
        if (instance == null) {
            instance = Room.databaseBuilder(AppContextHolder.getContext(), PopRoomDatabase.class, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public abstract UserDetailsDao userDetailsDao();
}
