package ai.pop.talk;

import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * The device's address book for tests: a contacts provider under ContactsContract.AUTHORITY that
 * answers the two queries the app makes, the Phone rows (Phone.CONTENT_URI, with projection,
 * selection and sort order applied by SQLite as the real provider does) and a PhoneLookup by
 * number (PhoneLookup.CONTENT_FILTER_URI/number). Add rows with add(name, number).
 */
public class DeviceContacts extends ReadOnlyProvider {

    private SQLiteDatabase db;
    private int nextId = 1;

    /** Installs an empty address book for this test. */
    public static DeviceContacts install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        return Robolectric.buildContentProvider(DeviceContacts.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phone(" + Phone._ID + " INTEGER, " + Phone.CONTACT_ID + " INTEGER, "
                + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT, " + Phone.PHOTO_URI + " TEXT, "
                + Phone.HAS_PHONE_NUMBER + " INTEGER)");
        return true;
    }

    /** One phone number of a contact, as a row of ContactsContract.Data. */
    public DeviceContacts add(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone._ID, nextId);
        values.put(Phone.CONTACT_ID, nextId++);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.HAS_PHONE_NUMBER, 1);
        db.insert("phone", null, values);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
            String wanted = uri.getLastPathSegment();
            try (Cursor all = db.query("phone", null, null, null, null, null, Phone._ID)) {
                while (all.moveToNext()) {
                    String number = all.getString(all.getColumnIndex(Phone.NUMBER));
                    if (PhoneNumberUtils.compare(number, wanted)) {
                        return db.rawQuery("SELECT " + Phone.DISPLAY_NAME + " AS " + PhoneLookup.DISPLAY_NAME + ", "
                                + Phone.PHOTO_URI + " AS " + PhoneLookup.PHOTO_URI + ", " + Phone.NUMBER + " AS "
                                + PhoneLookup.NUMBER + " FROM phone WHERE " + Phone._ID + " = ?",
                                new String[]{all.getString(all.getColumnIndex(Phone._ID))});
                    }
                }
            }
            return db.rawQuery("SELECT NULL AS " + PhoneLookup.DISPLAY_NAME + " WHERE 0", null);
        }
        if (uri.equals(Phone.CONTENT_URI)) {
            return db.query("phone", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return null;
    }

}
