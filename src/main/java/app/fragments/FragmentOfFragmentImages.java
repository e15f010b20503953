/*
 * Pages through a set of image fragments, each described by its own argument bundle, and opens at
 * a chosen image. startWithActivity packs the bundles and the selected index into the arguments
 * and launches a HomeAsUpActivity hosting this fragment. onViewCreated hands the bundles to the
 * pager adapter and jumps to the selected page once.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.activities.HomeAsUpActivity;
import app.adapters.AdapterOfFragmentImages;

import d.fad7.ActivityWithFragments;
import d.res.Views;

import java.util.ArrayList;

public final class FragmentOfFragmentImages extends AdFragment {

    private static final String ID = "233c89f8-f4b47280-6b2fa004-41c38d0c.FragmentOfFragmentImages";

    private static final String EXTRA_ALL_ARGS = ID + ".all_args";
    private static final String EXTRA_SELECTED_INDEX = ID + ".selected_index";


    /**
     * selected is an index into args, not a pager page. The page offset for ad pages is worked out
     * later, in onViewCreated.
     */
    public static void startWithActivity(Context context, ArrayList<Bundle> args, int selected) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(EXTRA_ALL_ARGS, args);
        bundle.putInt(EXTRA_SELECTED_INDEX, selected);
        new ActivityWithFragments.IntentBuilder(context, HomeAsUpActivity.class).setFragment(FragmentOfFragmentImages.class, bundle).start();
    }

    private ViewPager pager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment__of_fragment_images, container, false);
        pager = Views.findById(contentView, R.id.pager);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        ArrayList<Bundle> allArgs = args.getParcelableArrayList(EXTRA_ALL_ARGS);
        pager.setAdapter(new AdapterOfFragmentImages(getContext(), getChildFragmentManager(), allArgs));
        
        int selected;
        // The index is read and removed in one step, so it applies only the first time the view is
        // created. Later recreations keep the pager on its own page.
        synchronized(args) {
            selected = args.containsKey(EXTRA_SELECTED_INDEX) ? args.getInt(EXTRA_SELECTED_INDEX, -1) : -1;
            args.remove(EXTRA_SELECTED_INDEX);
        }
        // Out-of-range values, including -1 for none, leave the pager on its first or restored
        // page. With ad pages (one after every three images) the image's page lies further on.
        if(selected >= 0 && selected < allArgs.size())
            pager.setCurrentItem(selected + (pager.getAdapter().getCount() > allArgs.size() ? selected / 3 : 0));
    }
}
