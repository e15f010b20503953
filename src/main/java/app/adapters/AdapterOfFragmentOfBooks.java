/*
 * Turns a cursor of book groups into pager pages. Each page is an instance of the caller-supplied
 * fragment class, receives the group id under the caller's argument key and shows the group name
 * as its tab title. changeCursor rebuilds the whole list and always notifies the pager, even when
 * nothing changed; the constructor calls it once.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.R;

import d.fad7.ActivityWithFragments;

import java.util.ArrayList;
import java.util.List;

public final class AdapterOfFragmentOfBooks extends FragmentStatePagerAdapter {
    private static final String ID = "0f8dcfba-18071757-ac6dbd8b-27162a3f.AdapterOfFragmentOfBooks";
    /**
     * Key, built from ID, under which each page's title travels in its arguments; getPageTitle
     * reads it back from there.
     */
    private static final String EXTRA_GROUP_NAME = ID + ".group_name";
    private final List<ActivityWithFragments.FragmentInfo> fragmentInfos = new ArrayList<>();
    private final Context context;
    private final Class<? extends Fragment> itemFragment;
    private final String itemFragmentExtraGroupId;
    
    
    public AdapterOfFragmentOfBooks(Context context, FragmentManager fm, Class<? extends Fragment> itemFragment,
                                    String itemFragmentExtraGroupId, Cursor groupsCursor) {
        super(fm);
        this.context = context;
        this.itemFragment = itemFragment;
        this.itemFragmentExtraGroupId = itemFragmentExtraGroupId;
        changeCursor(groupsCursor);
    }
    
    @Override public Fragment getItem(int position) {
        return fragmentInfos.get(position).newFragment();
    }
    
    @Override public int getCount() { return fragmentInfos.size(); }
    
    @Override public CharSequence getPageTitle(int position) {
        return fragmentInfos.get(position).args.getString(EXTRA_GROUP_NAME);
    }
    
    public final void changeCursor(Cursor groupsCursor) {
        fragmentInfos.clear();
        // A null or empty cursor leaves the pager with no pages.
        if (groupsCursor != null && groupsCursor.moveToFirst()) {
            final int colIndex_id = groupsCursor.getColumnIndex("_id");
            final int colIndex_name = groupsCursor.getColumnIndex("name");
            do {
                final long group_id = groupsCursor.getLong(colIndex_id);
                // Group ids 1 and 2 take localized testament names from resources; any other id
                // uses the cursor's name column as stored.
                final String group_name = group_id == 1L
                        ? context.getString(R.string.text__old_testament)
                        : group_id == 2L
                        ? context.getString(R.string.text__new_testament)
                        : groupsCursor.getString(colIndex_name);
    
                final Bundle args = new Bundle();
                // The id goes under the caller-supplied key, so the item fragment can read it with
                // its own constant.
                args.putLong(itemFragmentExtraGroupId, group_id);
                args.putString(EXTRA_GROUP_NAME, group_name);
    
                fragmentInfos.add(new ActivityWithFragments.FragmentInfo(itemFragment, args));
            } while (groupsCursor.moveToNext());
        }
        notifyDataSetChanged();
    }
}
