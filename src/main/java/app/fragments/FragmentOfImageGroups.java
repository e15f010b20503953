/*
 * Hosts tabbed image pages: a Bible images page always, and a categories page when a boolean
 * resource enables it. Both pages receive the same favorites-only flag. The pages come from
 * FragmentInfo entries in a state pager adapter, and the tab layout mirrors the pager. The opening
 * tab comes from a fragment class in the arguments, and other code can switch tabs later by
 * broadcasting a class through switchToFragment. Both paths map the class to a tab index with
 * findFragmentIndex.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.App;
import app.R;

import com.google.android.material.tabs.TabLayout;

import d.fad7.ActivityWithFragments;
import d.gi3.Gi3;
import d.res.Views;

import java.util.ArrayList;
import java.util.List;

public final class FragmentOfImageGroups extends AdFragment {
    private static final String ID = "14473725-cca82ee1-11ef09b8-6687cbe3.FragmentOfImageGroups";


    public static final String EXTRA_STARTUP_FRAGMENT = ID + ".startup_fragment";
    /**
     * A null default means no startup tab is chosen, so the pager stays on its first page.
     */
    public static final Class<? extends Fragment> EXTRA_STARTUP_FRAGMENT_DEFAULT = null;

    public static final String EXTRA_ONLY_FAVORITES = ID + ".only_favorites";
    public static final boolean EXTRA_ONLY_FAVORITES_DEFAULT = false;


    private TabLayout tabLayout;
    private ViewPager pager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment__of_image_groups, container, false);
        tabLayout = Views.findById(contentView, R.id.tab_layout);
        pager = Views.findById(contentView, R.id.pager);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter is built for each view, from the current favorites-only flag.
        AdapterOfFragments adapter = new AdapterOfFragments(getContext(), getChildFragmentManager(), areOnlyFavorites());
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

        // The startup tab is applied only on first creation, so a restored pager keeps the tab the
        // user left.
        if(savedInstanceState == null) {
            int selected = adapter.findFragmentIndex(getStartupFragment());
            if(selected >= 0)
                pager.setCurrentItem(selected);
        }
    }

    private boolean areOnlyFavorites() {
        return getArguments().getBoolean(EXTRA_ONLY_FAVORITES, EXTRA_ONLY_FAVORITES_DEFAULT);
    }

    @Nullable
    private Class<? extends Fragment> getStartupFragment() {
        // The class is stored as a Serializable, which java.lang.Class is. The unchecked cast
        // assumes the caller put a Fragment class under this key.
        Class<? extends Fragment> cls = (Class<? extends Fragment>) getArguments().getSerializable(EXTRA_STARTUP_FRAGMENT);
        return cls == null ? EXTRA_STARTUP_FRAGMENT_DEFAULT : cls;
    }

    private static final String ACTION_SWITCH_TO_FRAGMENT = ID + ".switch_to_fragment";
    private static final String EXTRA_FRAGMENT_CLASS = ID + ".fragment_class";
    /**
     * A class that is not among the tabs, such as the categories page when it is disabled, maps to
     * -1, and the receiver then leaves the pager as it is.
     */
    public static void switchToFragment(Context context, Class<? extends Fragment> fragment) {
        Gi3.sendBroadcast(context, new Intent(ACTION_SWITCH_TO_FRAGMENT).putExtra(EXTRA_FRAGMENT_CLASS, fragment));
    }
    @Nullable
    @Override
    protected IntentFilter shouldUseGi3() {
        return Gi3.newIntentFilter(null, ACTION_SWITCH_TO_FRAGMENT);
    }
    @Override
    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, @Nullable Uri data) {
        super.onReceiveGi3Broadcast(receiver, intent, action, data);
        if(ACTION_SWITCH_TO_FRAGMENT.equals(action)) {
            try {
                AdapterOfFragments adapter = (AdapterOfFragments) pager.getAdapter();
                if(adapter != null) {
                    int index = adapter.findFragmentIndex((Class<? extends Fragment>) intent.getSerializableExtra(EXTRA_FRAGMENT_CLASS));
                    if (index >= 0)
                        pager.setCurrentItem(index);
                }
            } catch (Throwable e) {
                // A failed cast or lookup is logged rather than thrown.
                Log.e(App.TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * getItem builds a new fragment from the stored info each time the state adapter needs one.
     * Each page's title travels in that page's own args under EXTRA_TITLE, so the page fragment
     * receives the title key as well.
     */
    private static final class AdapterOfFragments extends FragmentStatePagerAdapter {
        private static final String ID = "7404d3dd-d8becee6-3cfb281e-8852e9cd.AdapterOfFragments";

        private static final String EXTRA_TITLE = ID + ".title";

        /**
         * Holds one or two entries: Bible images always at index 0, categories at index 1 when
         * enabled.
         */
        private final List<ActivityWithFragments.FragmentInfo> fragmentInfos = new ArrayList<>(2);
        private final Context context;

        public AdapterOfFragments(Context context, FragmentManager fm, boolean only_favorites) {
            super(fm);
            Bundle args = new Bundle();
            args.putString(EXTRA_TITLE, context.getString(R.string.text__christian_images));
            args.putBoolean(FragmentOfBibleImages.EXTRA_ONLY_FAVORITES, only_favorites);
            fragmentInfos.add(new ActivityWithFragments.FragmentInfo(FragmentOfBibleImages.class, args));

            // When the resource is false, only one tab exists, and any lookup of
            // FragmentOfImageCategories returns -1.
            if(context.getResources().getBoolean(R.bool.image_categories__enabled)) {
                args = new Bundle();
                args.putString(EXTRA_TITLE, context.getString(R.string.categories));
                args.putBoolean(FragmentOfImageCategories.EXTRA_ONLY_FAVORITES, only_favorites);
                fragmentInfos.add(new ActivityWithFragments.FragmentInfo(FragmentOfImageCategories.class, args));
            }

            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentInfos.get(position).newFragment();
        }

        @Override
        public int getCount() {
            return fragmentInfos.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentInfos.get(position).args.getString(EXTRA_TITLE);
        }

        /**
         * Classes are compared with ==, so a subclass of a tab's fragment does not match. A null
         * or unknown class returns -1, which both callers treat as "leave the current page".
         */
        private int findFragmentIndex(Class<? extends Fragment> cls) {
            if(cls == null)
                return -1;
            for(int i = 0; i < fragmentInfos.size(); i++) {
                if(fragmentInfos.get(i).cls == cls)
                    return i;
            }
            return -1;
        }
    }
}
