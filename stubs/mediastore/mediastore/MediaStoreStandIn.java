/*
 * Stand-in for Android's media store provider (authority "media"), a part of the host that
 * Robolectric lacks. It keeps the scanned image files in memory and answers what the app and
 * MediaScannerConnection ask: the "scan_file" call, a query for _ID by DATA LIKE a path, and a
 * delete of an image's content URI. Tests register it with Robolectric.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class MediaStoreStandIn extends ContentProvider {
    /** The scanned files by their row id. */
    public final Map<Long, String> files = new ConcurrentSkipListMap<Long, String>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String path, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        long id = nextId++;
        files.put(id, path);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
        for (Map.Entry<Long, String> file : files.entrySet()) {
            // The selection is ignored: only a path equal to selectionArgs[0] matches, whereas the
            // media provider applies the LIKE, wildcards included.
            if (file.getValue().equals(selectionArgs[0])) {
                cursor.addRow(new Object[] {file.getKey()});
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return files.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app inserts through scan_file");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates nothing");
    }
}
