/*
 * Drives the app's image screens through Robolectric as a user would: opening MainActivity,
 * choosing drawer items, and clicking grid rows, viewer menu items and mini FABs. It then checks
 * the provider rows, the started intents and the bytes served. The private helpers replay what the
 * platform does on a device, such as building the next recorded activity from its intent (open) or
 * running queued CPOExecutor intents (runCpo). Each step is followed by Start.run_for before the
 * checks. Image bytes delivered by share, wallpaper and save are compared with bytes downloaded
 * straight from the same url. Fresco is restarted around each test.
 */
package app.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.Start;
import app.activities.HomeAsUpActivity;
import app.activities.MainActivity;
import app.fragments.FragmentImage;
import app.fragments.FragmentImageSharing;
import app.fragments.FragmentOfBibleImages;
import app.fragments.FragmentOfImageCategories;
import app.providers.Bible;
import app.providers.Images;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import stubs.server.StandInServers;

/** Jobs 9-11: verse images, image categories, the image viewer; images come from the stand-in media server. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * Set in setUp; the helpers use its shadow to read started activities and services, and use
     * its content resolver for queries and reads.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started first because the screens load image urls and the tests download the same urls
        // to compare bytes.
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
        // The host's part: Fresco's native libraries (jni/ of its AARs) don't load on the JVM, so Fresco is
        // started as on a platform without them (Java memory chunks and transcoder).
        Fresco.shutDown();
        // BUFFER_MEMORY selects Java ByteBuffer memory chunks, so no native pool is needed.
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
    }

    @After
    public void tearDown() {
        // Puts back Fresco's default configuration so later tests don't inherit the buffer-memory
        // setup.
        Fresco.shutDown();
        Fresco.initialize(app);
    }

    @Test
    public void verseImages_favourite_favouritesView_share() throws Exception {
        MainActivity main = main(R.id.action__christian_images);
        RecyclerView grid = grid(main, FragmentOfBibleImages.class);
        // At least 100 rows are expected; row 0 is an ad, so the first image row is 1.
        assertTrue(grid.getAdapter().getItemCount() >= 100);
        row(grid, 1).findViewById(R.id.cmd__favorite).performClick();   // 0: an ad
        // The favourite click starts a CPOExecutor service intent; runCpo runs it so the database
        // write happens before the alpha check.
        runCpo();
        // Alpha 1 marks a starred image, and delta 0 demands the exact value.
        assertEquals(1f, row(grid, 1).findViewById(R.id.img__favorite).getAlpha(), 0f);
        row(grid, 1).performClick();   // the viewer opens on this first image, not on the one after it
        HomeAsUpActivity first = open(HomeAsUpActivity.class);
        assertEquals(0, ((ViewPager) first.findViewById(R.id.pager)).getCurrentItem());
        first.finish();
        // Exactly one verse must carry favorite_image=1; its book, chapter and verse rebuild the
        // image url that the share must deliver.
        Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, Bible.class, Bible.Verses.class),
            new String[] {"book_id", "chapter", "verse"}, "favorite_image=1", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String url = Bible.buildImageUri(app, c.getLong(0), c.getInt(1), c.getInt(2));
        c.close();

        drawer(main, R.id.action__favorite_images);
        grid = grid(main, FragmentOfBibleImages.class);
        // imageRows keeps only children that have a favourite button, so ad rows are skipped and
        // one row remains for the one starred image.
        assertEquals(1, imageRows(grid).size());
        imageRows(grid).get(0).findViewById(R.id.cmd__share).performClick();
        Start.run_for(3000);
        Intent send = next(Intent.ACTION_SEND);
        assertEquals("image/*", send.getType());
        // EXTRA_STREAM is a content uri; reading it through the resolver must give the same bytes
        // as downloading the url directly.
        assertArrayEquals(download(url), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        imageRows(grid).get(0).performClick();   // its viewer reads the flag, and the star takes it off
        shadowOf(open(HomeAsUpActivity.class)).clickMenuItem(R.id.action__favorite);
        runCpo();
        // The count comes from the provider, so it shows the viewer's star wrote the flag back as
        // 0 rather than only changing the view.
        assertEquals(0, app.getContentResolver().query(SimpleContract.getContentUri(app, Bible.class, Bible.Verses.class),
            null, "favorite_image=1", null, null).getCount());
    }

    @Test
    public void imageCategories_categoryImages_favourites() throws Exception {
        MainActivity main = main(R.id.action__image_categories);
        // Image categories show as page 1 of the content fragment's pager, and the Christian
        // images show as page 0.
        assertEquals(1, ((ViewPager) content(main).getView().findViewById(R.id.pager)).getCurrentItem());
        drawer(main, R.id.action__christian_images);   // the open image groups switch pages
        assertEquals(0, ((ViewPager) content(main).getView().findViewById(R.id.pager)).getCurrentItem());
        drawer(main, R.id.action__image_categories);
        assertEquals(1, ((ViewPager) content(main).getView().findViewById(R.id.pager)).getCurrentItem());
        RecyclerView categories = grid(main, FragmentOfImageCategories.class);
        // Four categories are expected, and each cover must exist in the assets; AssetManager.open
        // throws if the file is missing.
        assertEquals(4, categories.getAdapter().getItemCount());
        for (int id = 1; id <= 4; id++)   // the covers ship in the assets
            assertNotNull(app.getAssets().open(Uri.parse(Images.buildCoverImageUri(id)).getPath().substring(1)));
        categories.getChildAt(0).performClick();
        HomeAsUpActivity images = open(HomeAsUpActivity.class);
        // The category at child 0 opens a list titled "Paisajes" that holds 6 rows.
        assertEquals("Paisajes", images.getTitle().toString());
        RecyclerView grid = find(images.getWindow().getDecorView());
        assertEquals(6, grid.getAdapter().getItemCount());
        row(grid, 1).findViewById(R.id.cmd__favorite).performClick();
        runCpo();
        assertEquals(1f, row(grid, 1).findViewById(R.id.img__favorite).getAlpha(), 0f);
        // favouriteCategoryImages returns "category:image" pairs, so "1:1" means image 1 of
        // category 1, the one starred at grid row 1.
        assertEquals("1:1", favouriteCategoryImages());

        drawer(main, R.id.action__favorite_images);
        ViewPager pager = content(main).getView().findViewById(R.id.pager);
        // Page 1 of the favourites pager holds the categories; the first category then lists only
        // the one starred image.
        pager.setCurrentItem(1);
        Start.run_for(1000);
        grid(main, FragmentOfImageCategories.class).getChildAt(0).performClick();
        grid = find(open(HomeAsUpActivity.class).getWindow().getDecorView());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void imageViewer_favourite_wallpaper_save() throws Exception {
        MainActivity main = main(R.id.action__image_categories);
        grid(main, FragmentOfImageCategories.class).getChildAt(1).performClick();   // Oraciones, category 2
        row(find(open(HomeAsUpActivity.class).getWindow().getDecorView()), 4).performClick();
        HomeAsUpActivity viewer = open(HomeAsUpActivity.class);
        // Row 4 of category 2 opens the viewer at page 5 and is starred as "2:4" below: image 4,
        // with one extra page before it in the pager.
        assertEquals(5, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());   // after the ad page
        shadowOf(viewer).clickMenuItem(R.id.action__favorite);
        runCpo();
        assertEquals("2:4", favouriteCategoryImages());
        // A second click on the star toggles the flag off, so no favourite rows remain and the
        // helper returns the empty string.
        shadowOf(viewer).clickMenuItem(R.id.action__favorite);
        runCpo();
        assertEquals("", favouriteCategoryImages());

        String url = Images.buildImageUri(2, 4);
        // The system's wallpaper cropper, as a phone has it (Robolectric asks no provider for the type: no type here)
        ComponentName cropper = new ComponentName("com.android.wallpapercropper", "Cropper");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cropper);
        IntentFilter crops = new IntentFilter(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER);
        crops.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cropper, crops);
        miniFab(viewer, 0);
        Intent crop = next(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER);
        // Mini FAB 0 is the wallpaper action; the crop intent's data uri must serve the same bytes
        // as the image url.
        assertArrayEquals(download(url), read(crop.getData()));

        miniFab(viewer, 2);
        // Mini FAB 2 asks for a document to save into; the test answers as the picker would.
        Intent create = next(Intent.ACTION_CREATE_DOCUMENT);
        Uri document = Uri.parse("content://documents/document/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Output written to this document uri lands in saved, so the bytes can be compared after
        // the save.
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(viewer).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        Start.run_for(500);
        assertArrayEquals(download(url), saved.toByteArray());
        // After the save, no file named after EXTRA_TITLE is left in the shared images directory.
        assertFalse(new File(sharedImagesDir(), create.getStringExtra(Intent.EXTRA_TITLE)).exists());
    }

    @Test
    public void missingImage_takesTheErrorPath() throws Exception {
        FragmentActivity activity = main(R.id.action__christian_images);
        // Image 99 of category 1 is expected to be missing; the share must end with the generic
        // error toast, no ACTION_SEND and no sharing fragment left.
        FragmentImageSharing.showAsDialog(activity.getSupportFragmentManager(), Images.buildImageUri(1, 99), FragmentImageSharing.Action.SHARE);
        Start.run_for(3000);
        assertEquals(app.getString(R.string.msg__unknown_error_try_again), ShadowToast.getTextOfLatestToast());
        assertNull(next(Intent.ACTION_SEND));
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof FragmentImageSharing);
    }

    @Test
    public void oldSharedFiles_cleanedUp() throws Exception {
        File dir = sharedImagesDir();
        dir.mkdirs();
        File old = new File(dir, "old.jpg"), recent = new File(dir, "recent.jpg");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // 24 * 60 * 60 * 1000 is 86,400,000 ms. One file is one day plus one second old and the
        // other 23 hours old, so the cleanup cutoff must fall between them.
        old.setLastModified(System.currentTimeMillis() - 24 * 60 * 60 * 1000 - 1000);
        recent.setLastModified(System.currentTimeMillis() - 23 * 60 * 60 * 1000);
        FragmentImageSharing.startThreadToCleanupOldFiles(app);
        // The cleanup runs on its own thread; the loop polls every 100 ms for at most 50 tries,
        // about 5 seconds, and stops as soon as the old file is gone.
        for (int i = 0; i < 50 && old.exists(); i++) Thread.sleep(100);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    // ---- a user's steps ----

    private MainActivity main(int drawerItem) throws Exception {
        // setup() takes the activity through create, start and resume before the drawer item is
        // chosen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.run_for(500);
        drawer(main, drawerItem);
        return main;
    }

    private static void drawer(MainActivity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        Start.run_for(2000);
    }

    private static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Looks through the content fragment's child fragments for an instance of the given page class
     * and returns the first RecyclerView in its view, or null if there is none.
     */
    private static RecyclerView grid(FragmentActivity main, Class<?> page) {
        for (Fragment f : content(main).getChildFragmentManager().getFragments())
            if (page.isInstance(f)) return find(f.getView());
        return null;
    }

    private <T extends Activity> T open(Class<T> cls) throws Exception {
        // Robolectric records activity starts without launching them, so this takes the recorded
        // intents in order and builds the wanted one; if none matches, the loop hits a null intent
        // and throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!cls.getName().equals(intent.getComponent().getClassName()))   // e.g. an app message that came meanwhile
            intent = shadowOf(app).getNextStartedActivity();
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Start.run_for(1500);
        return activity;
    }

    /** The FAB's popup of mini FABs: 0 wallpaper, 1 share, 2 save. */
    private static void miniFab(FragmentActivity viewer, int index) throws Exception {
        ViewPager pager = viewer.findViewById(R.id.pager);
        // Only the FragmentImage attached directly to the pager and marked user-visible is the
        // current page; its cmd__more button opens the mini FAB popup.
        for (Fragment f : viewer.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments())
            if (f instanceof FragmentImage && f.getView().getParent() == pager && f.getUserVisibleHint()) f.getView().findViewById(R.id.cmd__more).performClick();
        PopupWindow popup = shadowOf(viewer.getApplication()).getLatestPopupWindow();
        Start.run_for(200);
        RecyclerView fabs = find(popup.getContentView());
        // index is an adapter position in the popup's RecyclerView, and the click goes to the card
        // inside the row.
        fabs.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.card).performClick();
        Start.run_for(3000);
    }

    /** Android's part: the started CPOExecutor intents are delivered to the service. */
    private void runCpo() throws Exception {
        // Drains every started service intent: intents for other services are dropped, and each
        // CPOExecutor intent is run synchronously through handleIntent.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (CPOExecutor.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildIntentService(CPOExecutor.class, i).create().handleIntent();
        Start.run_for(500);
    }

    private Intent next(String action) {
        // Discards started activities until one has the given action; returns null once the queue
        // is empty, which the missing-image test relies on.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return i;
        return null;
    }

    private String favouriteCategoryImages() {
        StringBuilder s = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, Images.class, Images.DkImages.class),
                new String[] {"category_id", "image_id"}, "favorite=1", null, null)) {
            while (c.moveToNext()) s.append(s.length() > 0 ? " " : "").append(c.getLong(0)).append(':').append(c.getLong(1));
        }
        return s.toString();
    }

    private File sharedImagesDir() {
        // The directory name must be the same one FragmentImageSharing writes to, for the save and
        // cleanup checks to look in the right place.
        return app.getExternalFilesDir("7e1334f7-0f45df0f-fd9bbc26-89bcc7eb.FragmentImageSharing.images");
    }

    private static View row(RecyclerView grid, int position) throws Exception {
        // Scrolling first makes RecyclerView bind the row, since findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        grid.scrollToPosition(position);
        Start.run_for(200);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Only attached children are examined, so rows that are not laid out are not counted.
     */
    private static List<View> imageRows(RecyclerView grid) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).findViewById(R.id.cmd__favorite) != null) rows.add(grid.getChildAt(i));
        return rows;
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView, or null when the tree
     * has none.
     */
    private static RecyclerView find(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = find(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads the url directly rather than through the app, giving the reference bytes that each
     * delivery path must match.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
