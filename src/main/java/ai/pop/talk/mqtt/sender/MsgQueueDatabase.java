/*
 * Room database holding the QueuedMessage table in a database file named "msg_queue".
 */
package ai.pop.talk.mqtt.sender;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * Database for queued message state.
 */
public abstract class MsgQueueDatabase extends RoomDatabase {
    private static MsgQueueDatabase instance = null;

    /**
     * The instance is built on the first call with that call's context; later calls return the
     * same instance and ignore their context.
     */
    public static MsgQueueDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context, MsgQueueDatabase.class, "msg_queue").build();
        }
        return instance;
    }

    public abstract QueuedMessageDao queuedMessageDao();
}
