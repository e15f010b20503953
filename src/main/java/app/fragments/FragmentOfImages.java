/*
 * Lists the images of one category, marks which are favorites, and can limit the list to favorites
 * only. onCreate builds the adapter and its handlers, then observes a view-model cursor of
 * favorite image ids from the images content provider. Each cursor delivery rebuilds the adapter
 * items and a parallel list of per-image argument bundles, which is stored in the fragment
 * arguments for the item click handler. Favorite toggles go to CPOExecutor as one-operation
 * batches made by the two builder methods at the end, and the same operations are packed into each
 * image's bundle.
 */
package app.fragments;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import app.R;
import app.activities.HomeAsUpActivity;
import app.adapters.AdapterOfImages;
import app.providers.Images;

import d.arch.AcuVm;
import d.fad7.ActivityWithFragments;
import d.fad7.RvAdapter;
import d.fad7.fragments.RecyclerViewFragment;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class FragmentOfImages extends RecyclerViewFragment {
    private static final String ID = "595dd29e-7d7ddddd-ab0f3291-203ec5e4.FragmentOfImages";
    private static final String EXTRA_CATEGORY = ID + '.' + "category";
    private static final String EXTRA_ONLY_FAVORITES = ID + '.' + "only_favorites";
    private static final String EXTRA_ALL_ARGS_FOR_FRAGMENT_OF_FRAGMENT_IMAGES = ID + '.' + "all_args_for_fragment_of_fragment_images";
    private static final boolean EXTRA_ONLY_FAVORITES_DEFAULT = false;

    /**
     * Packs the category and the favorites flag into the fragment arguments and starts
     * HomeAsUpActivity hosting this fragment, titled with the category name, so category must not
     * be null.
     */
    public static void startWithActivity(Context context, FragmentOfImageCategories.Category category, boolean onlyFavorites) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CATEGORY, category);
        args.putBoolean(EXTRA_ONLY_FAVORITES, onlyFavorites);
        new ActivityWithFragments.IntentBuilder(context, HomeAsUpActivity.class).setFragment(FragmentOfImages.class, args).setTitle(category.name).start();
    }

    /**
     * View model whose inherited cursor is configured and observed in onCreate; fetching it
     * through ViewModelProviders scopes it to this fragment.
     */
    protected static final class ModelOfImages extends AcuVm {
        public ModelOfImages(Application app) {
            super(app);
        }
    }

    private AdapterOfImages adapterOfImages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        final FragmentOfImageCategories.Category category = this.getCategory();
        final Uri dbUri = SimpleContract.getContentUri(context, Images.class, Images.DkImages.class);

        this.adapterOfImages = new AdapterOfImages(context, 1.5F,
                null
        );
        // ind is the clicked adapter position; allArgs is built in the same order as the adapter
        // items, so the same index selects the matching bundle.
        this.adapterOfImages.setItemClickHandler((image, ind) -> {
            final ArrayList<Bundle> allArgs = this.getArguments().getParcelableArrayList(EXTRA_ALL_ARGS_FOR_FRAGMENT_OF_FRAGMENT_IMAGES);
            // means not yet initialized.
            if (allArgs == null || allArgs.isEmpty())
                return;
            FragmentOfFragmentImages.startWithActivity(context, allArgs, ind);
        });
        this.adapterOfImages.setItemCmdHandler(new AdapterOfImages.ItemCmdHandler() {
            @Override
            public void favoriteClicked(AdapterOfImages.Image image) {
                // The current favorite flag picks the operation: a favorite image gets the delete,
                // any other gets the insert. Each batch gets a fresh random UUID as its id and
                // runs against the authority of dbUri.
                CPOExecutor.IntentBuilder.newBatchOperations(
                        getContext(), UUID.randomUUID().toString(), dbUri.getAuthority()
                ).addOperations(
                        (image.favorite ? FragmentOfImages.this.buildCpoUnsetFavorite(dbUri, image) : FragmentOfImages.this.buildCpoSetFavorite(dbUri, image))
                ).start();
            }

            @Override
            public void shareClicked(AdapterOfImages.Image image) {
                FragmentImageSharing.showAsDialog(FragmentOfImages.this.getFragmentManager(), image.uri, FragmentImageSharing.Action.SHARE);
            }
        });

        final ModelOfImages modelOfImages = ViewModelProviders.of(this).get(ModelOfImages.class);
        // The selection asks for rows of this category whose favorite column is 1, so the cursor
        // holds only the image_id values of favorites.
        modelOfImages.cursor.setParams(
                SimpleContract.getContentUri(context, Images.class, Images.DkImages.class),
                new String[]{"image_id"}, Strings.join(
                        "category_id", '=', category.id,
                        "AND",
                        "favorite", '=', 1
                ),
                null, null
        );
        modelOfImages.cursor.observe(this, cursor -> {
            // Fragment already destroyed
            if (this.adapterOfImages == null) return;
            // A null cursor leaves the set empty, so no image is shown as a favorite.
            Set<Long> favoriteImagesIds = new HashSet<>(cursor != null ? cursor.getCount() : 0);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndexImageId = cursor.getColumnIndex("image_id");
                do {
                    favoriteImagesIds.add(cursor.getLong(columnIndexImageId));
                } while (cursor.moveToNext());
            }
            // Images are identified by index from 0 to imageCount - 1, and each image's id is that
            // index, which is why the set of stored image_id values is probed with the index. For
            // example, with imageCount 3, favorites {1} and onlyFavorites true, one item with id 1
            // and one bundle are made, so clicking position 0 opens the bundle for image 1.
            final List<RvAdapter.Item> images = new ArrayList<>(category.imageCount);
            final ArrayList<Bundle> allArgs = new ArrayList<>(category.imageCount);
            final boolean onlyFavorites = this.areOnlyFavorites();

            AdapterOfImages.Image image;
            boolean favorite;
            for (int ind = 0; ind < category.imageCount; ind++) {
                favorite = favoriteImagesIds.contains(Long.valueOf(ind));
                if ((!onlyFavorites) || favorite) {
                    image = new AdapterOfImages.Image(ind, Images.buildImageUri(category.id, ind), null);
                    image.favorite = favorite;
                    images.add(image);
                    allArgs.add(FragmentImage.makeArgs(
                            image.uri,
                            dbUri,
                            Strings.join("SELECT",
                                    "favorite", "FROM", "images", "WHERE",
                                    "category_id", '=', category.id,
                                    "AND",
                                    "image_id", '=', image.id, "LIMIT", 1
                            ),
                            buildCpoSetFavorite(dbUri, image),
                            buildCpoUnsetFavorite(dbUri, image)
                    ));
                }
            }
            this.adapterOfImages.setData(images);
            // Saving the list in the arguments is what lets the item click handler proceed; until
            // the first delivery it finds nothing and returns.
            this.getArguments().putParcelableArrayList(EXTRA_ALL_ARGS_FOR_FRAGMENT_OF_FRAGMENT_IMAGES, allArgs);
        });
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);
        // The adapter already exists because onCreate runs before onViewCreated.
        this.setEmptyText(R.string.text__no_data);
        this.setAdapter(this.adapterOfImages);
    }

    private FragmentOfImageCategories.Category getCategory() {
        return (FragmentOfImageCategories.Category) this.getArguments().getSerializable(EXTRA_CATEGORY);
    }

    private boolean areOnlyFavorites() {
        return this.getArguments().getBoolean(EXTRA_ONLY_FAVORITES, EXTRA_ONLY_FAVORITES_DEFAULT);
    }

    /**
     * Inserts a row with favorite set to 1 for this category and image, through a URI carrying a
     * replace query parameter set to SimpleContract.TRUE_AS_STRING.
     */
    private ContentProviderOperation buildCpoSetFavorite(Uri dbUri, AdapterOfImages.Image image) {
        final FragmentOfImageCategories.Category category = this.getCategory();
        return CPOBuilder.newInsert(
                dbUri.buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.replace", SimpleContract.TRUE_AS_STRING).build()
        ).withValue(
                "image_id", image.id
        ).withValue(
                "category_id", category.id
        ).withValue(
                "favorite", 1
        ).build();
    }

    /**
     * Deletes the rows for this category and image whose favorite column is 1, which undoes what
     * buildCpoSetFavorite inserts.
     */
    private ContentProviderOperation buildCpoUnsetFavorite(Uri dbUri, AdapterOfImages.Image image) {
        final FragmentOfImageCategories.Category category = this.getCategory();
        return CPOBuilder.newDelete(
                dbUri, Strings.join(
                        "favorite", '=', 1,
                        "AND",
                        "category_id", '=', category.id,
                        "AND",
                        "image_id", '=', image.id
                )
        ).build();
    }
}
