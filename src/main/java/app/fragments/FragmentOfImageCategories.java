/*
 * Shows image categories as a grid of cover images, and tapping one opens that category's images.
 * A view model loads the categories table through a cursor. The observer turns each row into an
 * adapter item whose extras hold a Category, and the click handler passes that Category on
 * together with the favorites-only flag from the arguments. The adapter is created in onCreate and
 * only attached in onViewCreated, so it and its data outlive view recreation.
 */
package app.fragments;

import android.app.Application;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import app.adapters.AdapterOfImages;
import app.providers.Images;

import d.arch.AcuVm;
import d.fad7.RvAdapter;
import d.fad7.fragments.RecyclerViewFragment;
import d.sp.SimpleContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FragmentOfImageCategories extends RecyclerViewFragment {
    private static final String ID = "f0fd729b-b3d4b7f3-91c1c584-bdeaab31.FragmentOfImageCategories";


    public static final String EXTRA_ONLY_FAVORITES = ID + ".only_favorites";
    public static final boolean EXTRA_ONLY_FAVORITES_DEFAULT = false;

    private AdapterOfImages adapterOfImages;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapterOfImages = new AdapterOfImages(getContext(), 0.5578125F, null);
        // The cast of extras to Category holds because every item the observer builds carries one.
        adapterOfImages.setItemClickHandler((item, position) -> FragmentOfImages.startWithActivity(getContext(), (Category) item.extras, areOnlyFavorites()));

        // Runs for each new cursor the view model publishes and replaces the adapter's data with a
        // fresh list.
        ViewModelProviders.of(this).get(ModelOfCategories.class).cursor.observe(this, cursor -> {
            List<RvAdapter.Item> data = null;
            long id;
            String name;
            int imageCount;

            // A null cursor leaves data null, while a cursor with no rows gives an empty list.
            // Both are passed to setData.
            if(cursor != null)
                data = new ArrayList<>(cursor.getCount());

            if(cursor != null && cursor.moveToFirst()) {
                // Column indexes are looked up once per cursor. The three names match the
                // projection set in ModelOfCategories.
                int colIndexId = cursor.getColumnIndex(BaseColumns._ID);
                int colIndexName = cursor.getColumnIndex("name");
                int colIndexImageCount = cursor.getColumnIndex("image_count");
                do {
                    id = cursor.getLong(colIndexId);
                    name = cursor.getString(colIndexName);
                    imageCount = cursor.getInt(colIndexImageCount);
                    data.add(new AdapterOfImages.Image(id, Images.buildCoverImageUri(id), new Category(id, name, imageCount)));
                } while(cursor.moveToNext());
            }
            if(adapterOfImages != null)
                adapterOfImages.setData(data);
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setAdapter(adapterOfImages);
    }

    private boolean areOnlyFavorites() {
        return getArguments().getBoolean(EXTRA_ONLY_FAVORITES, EXTRA_ONLY_FAVORITES_DEFAULT);
    }

    /**
     * Points the view model's cursor at the categories table with the three columns the observer
     * reads. The remaining parameters are null.
     */
    protected static final class ModelOfCategories extends AcuVm {
        /** The Constructor of {@code AndroidViewModel}.
         *
         * @param application - The current {@link Application} instance which can be implicit cast to {@link android.content.Context}.
         */
        public ModelOfCategories(Application application) {
            super(application);
            this.cursor.setParams(
                    SimpleContract.getContentUri(application, Images.class, Images.Categories.class),
                    new String[] {BaseColumns._ID, "name", "image_count"},
                    null, null, null
            );
        }
    }
    /**
     * Serializable so it can be passed to FragmentOfImages.startWithActivity. Equality and the
     * hash use only id, so two categories with the same id but a different name or count are
     * equal.
     */
    public static final class Category implements Serializable {
        private static final long serialVersionUID = 0L;

        public final long id;
        public final String name;
        public final int imageCount;

        private Category(long id, String name, int imageCount) {
            this.id = id;
            this.name = name;
            this.imageCount = imageCount;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new long[] {id});
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Category && ((Category) obj).id == (id);
        }
    }
}
