// Stand-in for androidx.core.content.FileProvider (androidx is not served here): the members that
// MainActivity names, reading the provider's android.support.FILE_PROVIDER_PATHS xml.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

public class FileProvider extends ContentProvider {

    /** A provider's authority and the named roots of its paths xml. */
    public static final class PathStrategy {
        public final String authority;
        public final HashMap<String, File> roots = new HashMap<>();

        PathStrategy(String authority) {
            this.authority = authority;
        }
    }

    /** The path strategy of the provider with this authority: each named root of its paths xml. */
    public static PathStrategy getPathStrategy(Context context, String authority) {
        PathStrategy strategy = new PathStrategy(authority);
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        XmlResourceParser paths = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS");
        if (paths == null) {
            throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
        }
        try {
            while (paths.next() != XmlResourceParser.END_DOCUMENT) {
                if (paths.getEventType() != XmlResourceParser.START_TAG) {
                    continue;
                }
                File base = null;
                // Only cache-path and files-path tags give roots in this stub; androidx's
                // FileProvider also reads root-path and the external-* tags, which are skipped
                // here.
                if ("cache-path".equals(paths.getName())) {
                    base = context.getCacheDir();
                } else if ("files-path".equals(paths.getName())) {
                    base = context.getFilesDir();
                }
                if (base != null) {
                    String path = paths.getAttributeValue(null, "path");
                    File root = path == null ? base : new File(base, path);
                    strategy.roots.put(paths.getAttributeValue(null, "name"), root.getCanonicalFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        return strategy;
    }

    /** Drops a trailing slash. */
    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns no cursor in this stub, unlike androidx, which answers with the file's display
        // name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Null in this stub; androidx gives a MIME type from the file extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
