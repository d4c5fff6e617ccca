// Stand-in used for runs and tests of the Android app: the device's media provider (authority
// "media"), which Robolectric lacks. It keeps the inserted rows in memory and writes each row's
// bytes to a file in a folder of its own, so that a saved file can be read back.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaStoreStub extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING};
    private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;
    private File dir;

    @Override
    public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "media-store-stub");
        return dir.mkdirs() || dir.isDirectory();
    }

    @Override
    public synchronized Uri insert(Uri collection, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(collection, nextId++);
        rows.put(uri, new ContentValues(values));
        return uri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(uri);
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        fileOf(uri).delete();
        return rows.remove(uri) == null ? 0 : 1;
    }

    /** The rows of one collection (or the one row of an item uri), with the columns above. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored, and all five columns always come back,
        // unlike the Android media provider, which applies them.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Map.Entry<Uri, ContentValues> entry : rows.entrySet()) {
            Uri item = entry.getKey();
            if (item.equals(uri) || item.toString().startsWith(uri + "/")) {
                ContentValues row = entry.getValue();
                cursor.addRow(new Object[]{ContentUris.parseId(item), row.get(COLUMNS[1]), row.get(COLUMNS[2]), row.get(COLUMNS[3]), row.get(COLUMNS[4])});
            }
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!rows.containsKey(uri)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    private File fileOf(Uri uri) {
        return new File(dir, uri.getPathSegments().get(uri.getPathSegments().size() - 3) + "-" + ContentUris.parseId(uri));
    }
}
