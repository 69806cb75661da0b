/*
 * Implements UserDetailsDao on Room for a UserDetails table whose id and data columns are bound as
 * strings. saveUser passes an entity through the insertion adapter's INSERT OR REPLACE statement.
 * findUser runs a one-parameter SELECT by id and maps the first row back into a UserDetailEntity,
 * or returns null. The constructor also builds a deletion adapter that binds only the id.
 */
package ai.pop.talk.database;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

/**
 * Each write runs between database.beginTransaction() and database.endTransaction();
 * setTransactionSuccessful() is reached only when the insert
 * returns without throwing.
 */
public class UserDetailsDao2 implements UserDetailsDao {
    private final RoomDatabase database;
    private final android.arch.persistence.room.EntityInsertionAdapter insertAdapter;
    private final android.arch.persistence.room.EntityDeletionOrUpdateAdapter deleteAdapter;

    public UserDetailsDao2(RoomDatabase database) {
        this.database = database;
        // Placeholders are positional: id binds to 1 and data to 2, in the order of the column
        // list in createQuery, so changing one means changing the other.
        this.insertAdapter = new android.arch.persistence.room.EntityInsertionAdapter<UserDetailEntity>(database) {
            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, UserDetailEntity value) {
                // A null id or data takes the bindNull call instead of binding the value;
                // the delete adapter does the same for the id.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getData() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getData());
                }
            }

            @Override
            public String createQuery() {
                // With OR REPLACE, a save that conflicts with a unique or primary key makes SQLite
                // delete the old row and insert the new one instead of failing.
                return "INSERT OR REPLACE INTO `UserDetails`(`id`,`data`) VALUES (?,?)";
            }
        };
        this.deleteAdapter = new android.arch.persistence.room.EntityDeletionOrUpdateAdapter<UserDetailEntity>(database) {
            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, UserDetailEntity value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `UserDetails` WHERE `id` = ?";
            }
        };
    }

    @Override
    public void saveUser(UserDetailEntity user) {
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(user);
            this.database.setTransactionSuccessful();
        } finally {
            // In finally, so endTransaction() runs even when the insert throws;
            // setTransactionSuccessful() is then skipped.
            this.database.endTransaction();
        }
    }

    @Override
    public UserDetailEntity findUser(String userId) {
        UserDetailEntity _result;
        // acquire takes a pooled query with one argument slot; the release in the finally block
        // returns it to the pool.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM UserDetails WHERE id = ?", 1);
        // A null userId binds SQL NULL, and id = NULL is never true in SQL, so a null id always
        // finds no row and returns null.
        if (userId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, userId);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if either column is missing;
            // the finally block still closes the cursor and releases the query.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
            // Only the first matching row is read; an empty result gives null.
            if (_cursor.moveToFirst()) {
                _result = new UserDetailEntity(_cursor.getString(_cursorIndexOfId), _cursor.getString(_cursorIndexOfData));
            } else {
                _result = null;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        return _result;
    }
}
