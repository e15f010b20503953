/*
 * Exposes device files through content URIs whose single path segment is a file's absolute path,
 * and builds such URIs. Each provider call first checks, through verifySettings, the exported and
 * grant-permission flags that attachInfo copied from the manifest, then matches the URI against
 * the matcher onCreate built for the class's own authority, then turns the URI path back into a
 * File. getType, query, openFile and openAssetFile answer from that File, openAssetFile by
 * wrapping openFile. UriBuilder produces matching URIs, and tryFromFileUri rewrites file URIs into
 * them.
 */
package d.sp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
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

import java.io.File;
import java.io.FileNotFoundException;

public class HellFileProvider extends ReadOnlyProvider {

    /**
     * Query parameter a URI can carry to fix the MIME type getType reports.
     */
    public static final String PARAM_MIME_TYPE = "4210a3a5-141f0147-11609534-6f7cc523.MIME_TYPE";

    private static final String[]
            DEFAULT_OPENABLE_COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    private static final int
            URI_FILE = 0;

    private UriMatcher
            uriMatcher;

    /**
     * Both start in a state verifySettings rejects, so every call fails until attachInfo records
     * the manifest values.
     */
    private boolean
            isExported = true
            , canGrantUriPermissions = false;


    /**
     * Matches any single path segment under the authority of the given class; UriBuilder.build
     * fits a whole absolute path into one segment because appendPath encodes its slashes.
     */
    protected static UriMatcher buildUriMatcher(Context context, Class<? extends HellFileProvider> clazz)
    {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(getAuthorities(context, clazz), "*", URI_FILE);
        return matcher;
    }


    /**
     * Non-matching URIs give null; otherwise getPath decodes the segment back into a path, and the
     * File it names need not exist.
     */
    protected static File getFile(UriMatcher matcher, Uri uri)
    {
        switch (matcher.match(uri)) {
            case URI_FILE:
                break;
            case UriMatcher.NO_MATCH:
            default:
                return null;
        }

        return new File(uri.getPath());
    }


    /**
     * Builds a fresh matcher on each call, for callers that have no provider instance; clazz
     * chooses the authority to match.
     */
    public static File getFile(Context context, Class<? extends HellFileProvider> clazz, Uri uri)
    {
        return getFile(buildUriMatcher(context, clazz), uri);
    }


    /**
     * @param context context
     * @param uri     file uri
     * @return file
     */
    public static File getFile(Context context, Uri uri)
    {
        return getFile(context, HellFileProvider.class, uri);
    }


    /**
     * Passes only when the manifest marks the provider as not exported and allowed to grant URI
     * permissions; each failing check is logged and makes the calling method return null.
     */
    private final boolean verifySettings()
    {
        if (isExported) {
            Log.e("D::SP::0.1.6", this.getClass().getName() + " should NOT be exported");
            return false;
        }

        if (!canGrantUriPermissions) {
            Log.e("D::SP::0.1.6", this.getClass().getName() + " should be allowed to grant its URIs permissions");
            return false;
        }

        return true;
    }


    protected File getFile(Uri uri)
    {
        return getFile(this.uriMatcher, uri);
    }


    @Override
    public boolean onCreate()
    {
        // getClass makes a subclass match its own authority rather than this class's.
        this.uriMatcher = buildUriMatcher(this.getContext(), this.getClass());
        return true;
    }


    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        // super.attachInfo also runs onCreate, so the matcher exists before these flags are
        // copied; verifySettings reads them on every call.
        super.attachInfo(context, info);
        this.isExported = info.exported;
        this.canGrantUriPermissions = info.grantUriPermissions;
    }


    @Override
    public String getType(Uri uri)
    {
        if (!verifySettings())
            return null;

        switch (this.uriMatcher.match(uri)) {
            case URI_FILE:
                break;
            case UriMatcher.NO_MATCH:
            default:
                return null;
        }

        // Lookup order is the MIME_TYPE parameter, then the extension in the URI, then a generic
        // item type for this authority; a.png with no parameter gives image/png.
        String mime = uri.getQueryParameter(PARAM_MIME_TYPE);

        if (TextUtils.isEmpty(mime)) {
            MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
            mime = mimeTypes.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        if (TextUtils.isEmpty(mime))
            mime = SimpleContract.getContentItemType(getAuthorities(this.getContext(), this.getClass()));

        return mime;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if (!verifySettings())
            return null;

        switch (this.uriMatcher.match(uri)) {
            case URI_FILE:
                break;
            case UriMatcher.NO_MATCH:
            default:
                return null;
        }

        // Every requested column gets exactly one value, keeping the single row in step with the
        // projection; unknown columns get null, and no projection means display name and size.
        final File file = this.getFile(uri);

        if (projection == null)
            projection = DEFAULT_OPENABLE_COLUMNS;

        final MatrixCursor cursor = new MatrixCursor(projection);
        final MatrixCursor.RowBuilder row = cursor.newRow();

        for (String col : projection) {

            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                row.add(file != null ? file.getName() : null);
            }
            else if (OpenableColumns.SIZE.equals(col)) {
                // File.length gives 0 for a missing file, so a stale URI reports size 0 rather
                // than failing.
                if (file != null)
                    row.add(file.length());
                else
                    row.add(null);
            }
            else {
                row.add(null);
            }

        }

        return cursor;
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        if (!verifySettings())
            return null;

        switch (this.uriMatcher.match(uri)) {
            case URI_FILE:
                break;
            case UriMatcher.NO_MATCH:
            default:
                return null;
        }

        // Translates the mode string into descriptor flags; a null or empty mode, or one without
        // w, stays read-only. rwt is tested before rw so truncation is not lost: rw gives
        // read-write, wt write-only with truncation, w write-only, and wa write-only with append.
        int m = ParcelFileDescriptor.MODE_READ_ONLY;

        if (!TextUtils.isEmpty(mode)) {
            String m_s = mode.toLowerCase();
            boolean
                    m_r = m_s.contains("r"),
                    m_w = m_s.contains("w"),
                    m_t = m_s.contains("t");

            if (m_r && m_w && m_t)
                m = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
            else if (m_r && m_w)
                m = ParcelFileDescriptor.MODE_READ_WRITE;
            else if (m_w && m_t)
                m = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE;
            else if (!m_r && m_w)
                m = ParcelFileDescriptor.MODE_WRITE_ONLY;

            if (m_s.contains("a"))
                m |= ParcelFileDescriptor.MODE_APPEND;
        }

        final File file = this.getFile(uri);

        // Only an existing, readable regular file opens; anything else gives null, even for write
        // modes, so no file is created here.
        if (file != null && file.isFile() && file.canRead())
            return ParcelFileDescriptor.open(file, m);

        return null;
    }


    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        if (!verifySettings())
            return null;

        switch (this.uriMatcher.match(uri)) {
            case URI_FILE:
                break;
            case UriMatcher.NO_MATCH:
            default:
                return null;
        }

        final File file = this.getFile(uri);

        // Wraps openFile's descriptor from offset 0 with unknown length, meaning the whole file;
        // mode goes through openFile's translation unchanged.
        if (file != null && file.canRead()) {

            final ParcelFileDescriptor readable = openFile(uri, mode);

            return readable == null ? null : new AssetFileDescriptor(readable, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        return null;
    }


    /**
     * Collects a file, an optional MIME type and an optional provider class, which build turns
     * into a content URI that the matching provider's getFile resolves.
     */
    public static class UriBuilder {

        private final Context
                context;

        private final Uri.Builder
                uriBuilder;

        private File
                file;

        private boolean
                hasAuthority;

        private String
                mimeType;


        /**
         * The unchecked cast lets subclass builders chain calls under their own type; if the
         * caller's inferred T differs from the real builder class, a ClassCastException follows at
         * the call site.
         */
        public <T extends UriBuilder> T setFile(File f)
        {
            file = f;
            //noinspection unchecked
            return (T) this;
        }


        public <T extends UriBuilder> T setType(String type)
        {
            mimeType = type;
            //noinspection unchecked
            return (T) this;
        }


        @SuppressWarnings("unchecked")
        public <T extends UriBuilder> T setClass(Class<? extends HellFileProvider> clazz)
        {
            // Sets the authority at once, so a later setClass call replaces it.
            uriBuilder.authority(SimpleProvider.getAuthorities(this.context, clazz));
            hasAuthority = true;
            return (T) this;
        }


        @SuppressWarnings("WeakerAccess")
        public UriBuilder(Context context, File file)
        {
            this.uriBuilder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT);
            this.hasAuthority = false;

            this.context = context;
            this.file = file;
        }


        @SuppressWarnings("unused")
        public UriBuilder(Context context)
        {
            this(context, null);
        }


        /**
         * A null file is the only error; without setClass the base provider's authority is used,
         * and the MIME type goes in as the parameter getType reads first.
         */
        public Uri build() throws IllegalArgumentException
        {
            if (this.file == null)
                throw new IllegalArgumentException("File to be shared is null");

            if (!this.hasAuthority)
                this.setClass(HellFileProvider.class);

            if (!TextUtils.isEmpty(mimeType))
                this.uriBuilder.appendQueryParameter(PARAM_MIME_TYPE, this.mimeType);

            return this.uriBuilder.appendPath(this.file.getAbsolutePath()).build();
        }


        /**
         * Only file-scheme URIs are rewritten, into content URIs of the base provider; null gives
         * null and any other scheme comes back unchanged.
         */
        public static Uri tryFromFileUri(Context context, Uri uri)
        {
            if (uri == null)
                return null;

            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
                return new UriBuilder(context, new File(uri.getPath())).build();

            return uri;
        }
    }
}
