/*
 * Checks that HellFileProvider turns a private file into a content uri and serves it back through
 * the ContentResolver. The uri maps back to the same file, reports the type set on the builder,
 * answers an OpenableColumns query with name and size, and streams the exact bytes. The test then
 * creates provider instances by hand with chosen ProviderInfo flags. One that grants uri
 * permissions opens the file in "wa" mode and appends to it. Instances declared exported, or
 * unable to grant, return null for type, query and open.
 */
package app.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import d.sp.HellFileProvider;

/** The content uris that share, wallpaper and save hand to other apps (job 11). */
@RunWith(RobolectricTestRunner.class)
public class HellFileProviderTest {

    @Test
    public void fileUri_servesTheFile_onlyFromAPrivateGrantingProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file sits in the app's external "images" files directory, and getFile must map the
        // built uri back to this same path.
        File file = new File(app.getExternalFilesDir("images"), "a.jpg");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), bytes);
        Uri uri = new HellFileProvider.UriBuilder(app, file).setType("image/*").build();
        assertEquals(file, HellFileProvider.getFile(app, uri));

        ContentResolver resolver = app.getContentResolver();
        assertEquals("image/*", resolver.getType(uri));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("a.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size is the file length in bytes: 5 for the five bytes written above.
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // Adding a path segment to a valid file uri gives no type, so a file's uri is not treated
        // as a folder holding more entries.
        assertNull(resolver.getType(uri.buildUpon().appendPath("more").build()));

        // opened to append, the file keeps its bytes and gets the new ones after them
        ProviderInfo granting = new ProviderInfo();
        granting.authority = uri.getAuthority();
        // The authority matches the built uri so the provider recognises it, and exported stays
        // false while grantUriPermissions is true: the one combination that serves.
        granting.grantUriPermissions = true;
        HellFileProvider appending = Robolectric.buildContentProvider(HellFileProvider.class).create(granting).get();
        // "wa" opens for writing in append mode, and AutoCloseOutputStream closes the descriptor
        // together with the stream.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(appending.openFile(uri, "wa"))) {
            out.write(new byte[] {6, 7});
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, Files.readAllBytes(file.toPath()));

        // Declared exported, or unable to grant its uris, it serves nothing
        for (boolean exported : new boolean[] {true, false}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = uri.getAuthority();
            info.exported = exported;
            // The two rounds set both flags equal: exported with grants, then not exported and
            // without grants; each must refuse all three calls.
            info.grantUriPermissions = exported;
            HellFileProvider provider = Robolectric.buildContentProvider(HellFileProvider.class).create(info).get();
            assertNull(provider.getType(uri));
            assertNull(provider.query(uri, null, null, null, null));
            assertNull(provider.openFile(uri, "r"));
        }
    }
}
