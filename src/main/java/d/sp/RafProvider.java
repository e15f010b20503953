/*
 * Serves files packaged in the app's assets through content URIs whose path is the asset path,
 * with optional query parameters for display name and MIME type. make_uri builds such URIs, and
 * every read method first checks that a URI carries the authority attachInfo recorded. query
 * reports the display name and the asset's length, getType resolves the MIME type, and
 * openAssetFile opens the asset for reading; openFile goes through openAssetFile. Write and batch
 * methods change nothing and return fixed values.
 */
package d.sp;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import d.res.AtomicOnce;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class RafProvider extends ContentProvider {

    /**
     * Names of the query parameters that make_uri adds and query and getType read.
     */
    private static final String
            ID = "4210a3a5-141f0147-11609534-6f7cc523.raf",
            PARAM_NAME = ID + ".name",
            PARAM_TYPE = ID + ".type";

    private final AtomicOnce<String>
            authority = new AtomicOnce<>(null);


    /**
     * Name and type are trimmed and added only when non-null, so an empty string still becomes an
     * empty parameter, which query and getType then treat as absent. The asset path goes in as one
     * encoded segment and comes back through getPath with a leading slash, which the readers strip
     * before openFd.
     */
    public static Uri make_uri(final Context context, final String asset, String uri_name, String uri_type)
    {
        if (uri_name != null)
            uri_name = uri_name.trim();

        if (uri_type != null)
            uri_type = uri_type.trim();

        final Uri.Builder uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(SimpleProvider.getAuthorities(context, RafProvider.class))
                .appendPath(asset);

        if (uri_name != null)
            uri.appendQueryParameter(PARAM_NAME, uri_name);

        if (uri_type != null)
            uri.appendQueryParameter(PARAM_TYPE, uri_type);

        return uri.build();
    }


    @Override
    public final boolean onCreate()
    {
        return true;
    }


    @Override
    public final void attachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);
        // verify_uri compares every incoming authority against the value stored here.
        this.authority.set(info.authority);
    }


    /**
     * No data is written; this and the following mutators only return fixed results.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 1;
    }


    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return -1;
    }


    @Override
    public final Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }


    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values)
    {
        return -1;
    }


    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        return null;
    }


    /**
     * Rejects null URIs and URIs naming any authority other than the recorded one.
     */
    private final boolean verify_uri(final Uri uri)
    {
        return uri != null && TextUtils.equals(this.authority.get(), uri.getAuthority());
    }


    @Override
    public final String getType(Uri uri)
    {
        if (!verify_uri(uri))
            return null;

        // Lookup order is the type parameter, then the extension found in the URI string, with no
        // further fallback, so an unknown extension gives null.
        String mime = uri.getQueryParameter(PARAM_TYPE);

        if (TextUtils.isEmpty(mime)) {
            MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
            mime = mimeTypes.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        return mime;
    }


    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if (Sp.DEBUG)
            Log.i("D::SP::0.1.6", ID + "::query() -> " + uri);

        if (!verify_uri(uri))
            return null;

        if (projection == null)
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

        final MatrixCursor r = new MatrixCursor(projection);
        final MatrixCursor.RowBuilder row = r.newRow();

        for (String col : projection) {

            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                // An empty or missing name parameter falls back to the last path segment.
                String name = uri.getQueryParameter(PARAM_NAME);

                if (TextUtils.isEmpty(name))
                    name = uri.getLastPathSegment();

                row.add(name);
            }
            else if (OpenableColumns.SIZE.equals(col)) {
                final AssetFileDescriptor fd;

                // openFd needs the path without its leading slash and fails for assets stored
                // compressed; any failure reports size -1 instead of throwing.
                try {
                    String path = uri.getPath();
                    fd = this.getContext().getAssets().openFd((path.startsWith("/")) ? path.substring(1) : path);
                    row.add(fd.getLength());
                    // The descriptor is needed only for its length, so it is closed straight away.
                    fd.close();
                } catch (Throwable t) {
                    Log.e("D::SP::0.1.6", t.getMessage(), t);
                    row.add(-1L);
                }
            }
            else if (OpenableColumns.SIZE.equals(col)) {
                row.add(null);
            }
            else
                row.add(null);

        }

        return r;
    }


    @Override
    public final AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        if (Sp.DEBUG)
            Log.i("D::SP::0.1.6", ID + "::openAssetFile() -> " + uri + " -> mode=" + mode);

        if (!verify_uri(uri))
            return null;

        // Only read access is offered: a null mode, or r in either case.
        if (mode == null || mode.equalsIgnoreCase("r")) {
            AssetFileDescriptor fd;

            try {
                String path = uri.getPath();
                fd = this.getContext().getAssets().openFd((path.startsWith("/")) ? path.substring(1) : path);
            } catch (Throwable t) {
                Log.e("D::SP::0.1.6", t.getMessage(), t);
                // Failures are rethrown as FileNotFoundException, the only checked exception this
                // method may throw, with the original kept as the cause.
                throw (FileNotFoundException) new FileNotFoundException(uri.toString()).initCause(t);
            }

            return fd;
        }

        // Other modes are logged and answered with null rather than an exception.
        Log.e("D::SP::0.1.6", ID + "::openAssetFile() -> " + uri + " -> mode not supported: " + mode);

        return null;
    }


    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        if (Sp.DEBUG)
            Log.i("D::SP::0.1.6", ID + "::openFile() -> " + uri + " -> mode=" + mode);

        // Reuses openAssetFile for the authority and mode checks, so unsupported modes give null
        // and missing assets throw FileNotFoundException.
        AssetFileDescriptor fd = openAssetFile(uri, mode);
        // An asset inside the package is a part of the package file, which a plain file descriptor
        // cannot hand over alone.
        if (fd != null && fd.getDeclaredLength() >= 0) {
            // Closed here because the descriptor is not returned.
            try { fd.close(); } catch (java.io.IOException ignored) {}
            throw new FileNotFoundException("Not a whole file: " + uri);
        }
        // Only a descriptor with undeclared length, which covers a whole file, is unwrapped and
        // handed out.
        return (fd == null) ? null : fd.getParcelFileDescriptor();
    }
}
