/*
 * Shows a grid of Bible verse images, drawn from up to 100 randomly ordered verses or only from
 * favorite ones. The flow runs in three steps. On creation a background thread queries verse ids
 * and stores them in the fragment arguments. updateModelOfImages then turns those ids into an "_id
 * IN (...)" selection for the view model's cursor. The cursor observer builds adapter items and
 * one FragmentImage argument bundle per row. Clicking an image opens FragmentOfFragmentImages with
 * those bundles, sometimes after an interstitial ad. Toggling a favorite sends a batch update to
 * the content provider, and in favorites-only mode it also shrinks the stored id list and
 * re-queries.
 */
package app.fragments;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import app.App;
import app.R;
import app.activities.AdActivity;
import app.adapters.AdapterOfImages;
import app.adapters.BaseListAdapter;
import app.ads.AdMob;
import app.providers.Bible;

import app.ads2.AdUnitId;
import d.arch.AcuVm;
import d.fad7.RvAdapter;
import d.fad7.fragments.RecyclerViewFragment;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;

import dl.ad_settings.AdPlace;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class FragmentOfBibleImages
        extends RecyclerViewFragment {

    /**
     * Argument key. When true, the startup query keeps only verses whose favorite_image is 1, and
     * clearing a favorite also removes that image from the list.
     */
    public static final String EXTRA_ONLY_FAVORITES = "80988596-460c6249-9f1dfc3b-8e3c958d.FragmentOfBibleImages.only_favorites";
    public static final boolean EXTRA_ONLY_FAVORITES_DEFAULT = false;

    private static final String ID = "80988596-460c6249-9f1dfc3b-8e3c958d.FragmentOfBibleImages";
    /**
     * Arguments key for the ArrayList of verse ids chosen at startup; updateModelOfImages builds
     * its selection from this list alone.
     */
    private static final String EXTRA_ALL_IDS = ID + ".all_ids";
    /**
     * Arguments key for the per-row FragmentImage bundles; they are replaced on every cursor
     * change and read by the item click handler.
     */
    private static final String EXTRA_ALL_ARGS_FOR_FRAGMENT_OF_FRAGMENT_IMAGES = ID + ".all_args_for_fragment_of_fragment_images";

    /**
     * Holds the startup thread. runStartup starts a thread only while this is empty, and only
     * onDestroy clears it, so each instance runs the id query at most once.
     */
    private final AtomicReference<Thread> startup;
    private AdapterOfImages adapterOfImages;

    public FragmentOfBibleImages() {
        startup = new AtomicReference<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured by the handlers below to build update operations and to name the authority for
        // batch execution.
        final Uri dbUri = SimpleContract.getContentUri(getContext(), Bible.class, Bible.Verses.class);

        adapterOfImages = new AdapterOfImages(getContext(),
                1.0F, new BaseListAdapter.DefaultAdOptions() {
            @Override
            public AdPlace adPlace() {
                return AdPlace.NATIVE_CHRISTIAN_IMAGES;
            }

            @Override
            public AdUnitId adUnitId() {
                return AdMob.getAdUnitId(adPlace(), AdMob.ID_NATIVE);
            }
        });
        adapterOfImages.setItemClickHandler((item, positionOfItem) -> {
            // Without stored bundles, for example before the first cursor arrives or after a null
            // cursor, the click does nothing.
            @SuppressWarnings("unchecked")
            final ArrayList<Bundle> imagesArgs = getArguments().getParcelableArrayList(EXTRA_ALL_ARGS_FOR_FRAGMENT_OF_FRAGMENT_IMAGES);
            if ((imagesArgs == null) || imagesArgs.isEmpty()) {
                return;
            }

            final Runnable runnable = () -> FragmentOfFragmentImages.startWithActivity(getContext(), imagesArgs, positionOfItem);
            final FragmentActivity activity = getActivity();
            // The runnable is handed to the activity only when it is an AdActivity that accepts
            // showing the interstitial; otherwise the image screen opens at once.
            if ((activity instanceof AdActivity) && ((AdActivity) activity).showInterstitialAd(AdPlace.IMAGE_INTERSTITIAL, runnable)) {
                // the ad takes care of running the runnable
                return;
            }
            runnable.run();
        });
        adapterOfImages.setItemCmdHandler(new AdapterOfImages.ItemCmdHandler() {

            @Override
            public void shareClicked(AdapterOfImages.Image item) {
                FragmentImageSharing.showAsDialog(getFragmentManager(), item.uri, FragmentImageSharing.Action.SHARE);
            }

            @Override
            public void favoriteClicked(AdapterOfImages.Image item) {
                // A favorite clicked in favorites-only mode is about to be unset, so its id leaves
                // the stored list. The model is re-queried only if the removal actually changed
                // the list.
                if (areOnlyFavorites() && item.favorite) {
                    // drop the image from the shown ids
                    final ArrayList<Long> allIds = getAllIds();
                    if ((allIds != null) && allIds.remove(item.id)) {
                        updateModelOfImages();
                    }
                }

                // The flag is flipped by choosing an operation from the current state: favorite
                // true sends favorite_image 0, false sends 1. The operation goes as a single batch
                // under a fresh random id.
                CPOExecutor.IntentBuilder.newBatchOperations(getContext(), UUID.randomUUID().toString(), dbUri.getAuthority())
                        .addOperations(item.favorite ? buildCpoUnsetFavorite(dbUri, item.id) : buildCpoSetFavorite(dbUri, item.id))
                        .start();
            }
        });
        ViewModelProviders.of(this)
                .get(ModelOfImages.class)
                .cursor.observe(this, cursor -> {

            // A null cursor leaves both lists null, so the adapter receives null data and the
            // stored bundles become null.
            final List<RvAdapter.Item> items = (cursor != null) ? new ArrayList<>(cursor.getCount()) : null;
            final ArrayList<Bundle> imagesArgs = (cursor != null) ? new ArrayList<>(cursor.getCount()) : null;
            if ((cursor != null) && cursor.moveToFirst()) {
                // Column indices are resolved once, before the row loop; the same five columns are
                // requested in updateModelOfImages.
                final int idxId = cursor.getColumnIndex("_id");
                final int idxBookId = cursor.getColumnIndex("book_id");
                final int idxChapter = cursor.getColumnIndex("chapter");
                final int idxVerse = cursor.getColumnIndex("verse");
                final int idxFavorite = cursor.getColumnIndex("favorite_image");
                do {
                    final AdapterOfImages.Image item = new AdapterOfImages.Image(
                            cursor.getLong(idxId), Bible.buildImageUri(getContext(),
                            cursor.getLong(idxBookId),
                            cursor.getInt(idxChapter),
                            cursor.getInt(idxVerse)), null
                    );
                    item.favorite = cursor.getInt(idxFavorite) == 1;
                    items.add(item);

                    // Images
                    {
                        {
                            // Each bundle carries this verse's image URI, the provider URI, a
                            // one-row query reading back favorite_image, and both the set and
                            // unset operations for this id.
                            imagesArgs.add(FragmentImage.makeArgs(
                                    item.uri, dbUri,
                                    // SQL
                                    Strings.join(
                                            "SELECT"
                                            , "favorite_image"
                                            , "FROM"
                                            , "verses"
                                            , "WHERE"
                                            , "_id"
                                            , '=', item.id
                                            , "LIMIT"
                                            , 1
                                    ),
                                    buildCpoSetFavorite(dbUri, item.id), buildCpoUnsetFavorite(dbUri, item.id)
                            ));
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (adapterOfImages != null) {
                adapterOfImages.setData(items);
            }

            // Update arguments
            {
                // Replaces the previous bundles, so a later click always uses the rows of the
                // latest cursor.
                getArguments().putParcelableArrayList(EXTRA_ALL_ARGS_FOR_FRAGMENT_OF_FRAGMENT_IMAGES, imagesArgs);
            }
        });

        // Runs after the observer is registered, so the cursor produced from the stored ids
        // already has an observer.
        runStartup();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.text__no_data);
        // The adapter created in onCreate is reused whenever the view is recreated.
        setAdapter(adapterOfImages);
    }

    @Override
    public void onDestroy() {
        // getAndSet clears the reference so the thread is interrupted once. Interrupting only sets
        // the flag; the thread's code never checks it.
        final Thread oldThread = startup.getAndSet(null);
        if (oldThread != null) {
            oldThread.interrupt();
        }
        super.onDestroy();
    }

    private void runStartup() {
        final Thread thread = new Thread(() -> {
            try {
                final Context context = getContext();
                final Uri contentUri = SimpleContract.getContentUri(context, Bible.class, Bible.Verses.class);

                // The sort argument is joined from RANDOM(), LIMIT and 100, and the selection is
                // null unless only favorites are wanted.
                final Cursor cursor = context.getContentResolver().query(
                        contentUri
                        , new String[] {"_id"}
                        , areOnlyFavorites() ? Strings.join("favorite_image", '=', 1) : null
                        , null
                        , Strings.join("RANDOM()", "LIMIT", 100)
                );
                try {
                    if ((cursor != null) && cursor.moveToFirst()) {
                        final int idxId = cursor.getColumnIndex("_id");

                        final ArrayList<Long> allIds = new ArrayList<>(cursor.getCount());
                        do {
                            final long id = cursor.getLong(idxId);
                            allIds.add(id);
                        } while (cursor.moveToNext());

                        // For example, rows with ids 5, 12 and 40 store the list [5, 12, 40] under
                        // EXTRA_ALL_IDS.
                        getArguments().putSerializable(EXTRA_ALL_IDS, allIds);
                    } else {
                        // With no rows, nothing is stored, so the ids stay as they were, which is
                        // null on a fresh instance.
                        Log.e(App.TAG, ID + " -> no data");
                    }
                } finally {
                    // The finally block closes the cursor and still sets the model's parameters
                    // when the query found nothing.
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Always update data
                    updateModelOfImages();
                }
            } catch (Throwable th) {
                // Any failure inside the thread is logged and ends the thread without reaching the
                // caller.
                Log.e(App.TAG, th.getMessage(), th);
            }
        });
        if (startup.compareAndSet(null, thread)) {
            thread.start();
        }
    }

    @SuppressWarnings("all")
    private synchronized void updateModelOfImages() {
        final ArrayList<Long> allIds = getAllIds();
        // The initial capacity guesses about 10 characters per id.
        final StringBuilder sbIds = new StringBuilder((allIds != null) ? (allIds.size() * 10) : 10);

        // IDs
        {
            if (allIds != null) {
                for (int i = 0, n = allIds.size(); i < n; i++) {
                    final long id = allIds.get(i);
                    if (sbIds.length() > 0) {
                        sbIds.append(',');
                    }
                    sbIds.append(Long.toString(id));
                }
            }
            // The ids [5, 12, 40] give "5,12,40", which is then wrapped by the joined prefix of
            // _id, IN and "(" plus a closing ")". With no stored ids, the parentheses enclose
            // nothing.
            sbIds.insert(0, Strings.join("_id", "IN", '('));
            sbIds.append(')');
        }

        // Update model
        {
            // The projection lists exactly the columns the cursor observer reads.
            ViewModelProviders.of(this)
                    .get(ModelOfImages.class)
                    .cursor.setParams(
                    SimpleContract.getContentUri(getContext(), Bible.class, Bible.Verses.class),
                    new String[] {
                            "_id"
                            , "book_id"
                            , "chapter"
                            , "verse"
                            , "favorite_image"
                    }, sbIds.toString(), null, null
            );
        }
    }

    private boolean areOnlyFavorites() {
        // Missing from the arguments means false, so all verses are candidates.
        return getArguments().getBoolean(EXTRA_ONLY_FAVORITES, EXTRA_ONLY_FAVORITES_DEFAULT);
    }

    @Nullable
    private ArrayList<Long> getAllIds() {
        // Unchecked cast. The result is null until the startup thread stores a list.
        return (ArrayList<Long>) getArguments().getSerializable(EXTRA_ALL_IDS);
    }

    /**
     * A single-row update addressed by appending the verse id to the provider URI; unset below
     * differs only by writing 0.
     */
    private ContentProviderOperation buildCpoSetFavorite(Uri dbUri, long verseId) {
        return CPOBuilder.newUpdate(ContentUris.withAppendedId(dbUri, verseId))
                .withValue("favorite_image", 1)
                .build();
    }

    private ContentProviderOperation buildCpoUnsetFavorite(Uri dbUri, long verseId) {
        return CPOBuilder.newUpdate(ContentUris.withAppendedId(dbUri, verseId))
                .withValue("favorite_image", 0)
                .build();
    }

    /**
     * Unlike ModelOfBookGroups, this model gets no query parameters in its constructor; they come
     * only from updateModelOfImages.
     */
    protected static final class ModelOfImages
            extends AcuVm {

        public ModelOfImages(Application application) {
            super(application);
        }
    }
}
