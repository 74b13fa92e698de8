// Stand-in for androidx.core's FileProvider, which is not served here: content URIs for files under
// the app's cache dir, served back by openFile.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    /** content://authority/cache/<path under the cache dir>; a file elsewhere is refused. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String cache, path;
        try {
            cache = context.getCacheDir().getCanonicalPath();
            path = file.getCanonicalPath();
        } catch (IOException e) { throw new IllegalArgumentException(e); }
        if (!path.startsWith(cache + File.separator))
            throw new IllegalArgumentException("not under the cache dir: " + file);
        return new Uri.Builder().scheme("content").authority(authority)
                .path("cache/" + path.substring(cache.length() + 1)).build();
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null || !path.startsWith("/cache/")) throw new FileNotFoundException(String.valueOf(uri));
        File f = new File(getContext().getCacheDir(), path.substring("/cache/".length()));
        // The mode is ignored and the file always opens read-only, unlike androidx's FileProvider,
        // which opens it in the mode asked.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Gives null, unlike androidx, which returns a cursor with the file's display name and size.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
