package ai.pop.talk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** A provider that tests fill themselves and the app only queries: it has no types and takes no writes. */
public abstract class ReadOnlyProvider extends ContentProvider {

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
