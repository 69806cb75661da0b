package ai.pop.talk.database;

import android.arch.b.b.f;
import android.arch.b.b.i;
import android.database.Cursor;

/**
 * Each write runs between database.h() and database.i(); j() is reached only when the insert
 * returns without throwing.
 */
public class UserDetailsDao2 implements UserDetailsDao {
    private final f database;
    private final android.arch.b.b.c_2 insertAdapter;
    private final android.arch.b.b.b_2 deleteAdapter;

    public UserDetailsDao2(f database) {
        this.database = database;
        // Both adapters are built once per DAO and reused for every call.
        this.insertAdapter = new android.arch.b.b.c_2<UserDetailEntity>(database) {
            @Override
            public void a(android.arch.b.a.f stmt, UserDetailEntity value) {
                // A null id or data takes the one-argument a call instead of binding the value;
                // the delete adapter does the same for the id.
                if (value.getId() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.getId());
                }
                if (value.getData() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getData());
                }
            }

            @Override
            public String a() {
                // OR REPLACE makes a row that conflicts on a unique or primary key get replaced,
                // not rejected.
                return "INSERT OR REPLACE INTO `UserDetails`(`id`,`data`) VALUES (?,?)";
            }
        };
        this.deleteAdapter = new android.arch.b.b.b_2<UserDetailEntity>(database) {
            @Override
            public void a(android.arch.b.a.f stmt, UserDetailEntity value) {
                if (value.getId() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.getId());
                }
            }

            @Override
            public String a() {
                return "DELETE FROM `UserDetails` WHERE `id` = ?";
            }
        };
    }

    @Override
    public void saveUser(UserDetailEntity user) {
        this.database.h();
        try {
            this.insertAdapter.a(user);
            this.database.j();
        } finally {
            // In finally, so i() runs even when the insert throws; j() is then skipped.
            this.database.i();
        }
    }

    @Override
    public UserDetailEntity findUser(String userId) {
        UserDetailEntity _result;
        i _statement = i.a("SELECT * FROM UserDetails WHERE id = ?", 1);
        if (userId == null) {
            _statement.a(1);
        } else {
            _statement.a(1, userId);
        }
        Cursor _cursor = this.database.a(_statement);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks the
            // column, and the finally block still cleans up.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
            // Only the first row is read; no matching row gives null.
            if (_cursor.moveToFirst()) {
                _result = new UserDetailEntity(_cursor.getString(_cursorIndexOfId), _cursor.getString(_cursorIndexOfData));
            } else {
                _result = null;
            }
        } finally {
            _cursor.close();
            _statement.b();
        }
        return _result;
    }
}
