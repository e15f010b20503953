/*
 * Builds pager pages for a list of images: one FragmentImage per argument bundle, in order,
 * optionally interleaved with native ad pages. The page list is fixed at construction, and getItem
 * creates each fragment from it on demand.
 */
package app.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.R;
import app.fragments.AdFragment;
import app.fragments.FragmentImage;
import app.kit.AppSettings;

import d.fad7.ActivityWithFragments;

import dl.ad_settings.AdPlace;

import java.util.ArrayList;
import java.util.List;

public final class AdapterOfFragmentImages extends FragmentStatePagerAdapter {
    private static final String ID = "eedcad46-73419833-e9253db9-586055c5.AdapterOfFragmentImages";
    private final Context context;
    private final List<ActivityWithFragments.FragmentInfo> infos;
    
    public AdapterOfFragmentImages(Context context, FragmentManager fm, List<Bundle> images_args) {
        super(fm);
        this.context = context;
        final boolean ads_enabled;
        infos = new ArrayList<>(images_args != null ? images_args.size() : 0);
        if (images_args != null) {
            // Ads appear only if the resource flag allows them and the ad settings do not block
            // them.
            ads_enabled = context.getResources().
                    getBoolean(R.bool.adapter__of_fragment_images__ads__enabled) &&
                    !AppSettings.Ads.isBlocked(context);
            final Bundle ad_args;
            if (ads_enabled) {
                // A single Bundle is shared by every ad page.
                ad_args = new Bundle();
                ad_args.putSerializable(AdFragment.EXTRA_AD,
                        AdFragment.Ad.FULL_NATIVE);
                ad_args.putSerializable(AdFragment.EXTRA_AD_PLACE,
                        AdPlace.NATIVE_HORIZONTAL_SLIDING);
            } else ad_args = null;
    
            // An ad page is inserted whenever the next position is a multiple of 4.
            for (Bundle image_args : images_args) {
                infos.add(new ActivityWithFragments.FragmentInfo(FragmentImage.class, image_args));
                if (ads_enabled) {
                    // After each image, an ad is added when the list size plus one is a multiple
                    // of 4. With six images, size 3 adds an ad at index 3 and size 7 adds one at
                    // index 7, so an ad follows every third image.
                    if (((infos.size() + 1) % 4) == 0)
                        infos.add(new ActivityWithFragments.FragmentInfo(AdFragment.class, ad_args));
                }
            }
        }
    }
    
    @Override public Fragment getItem(int position) {
        return infos.get(position).newFragment();
    }
    
    @Override public int getCount() { return infos != null ? infos.size() : 0; }
}
