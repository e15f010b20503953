/*
 * Feeds a ViewPager three tabs: book sound files, chapter sound files and the audio player. The
 * tabs come from a static list of fragment descriptors built once. Each page's fragment comes from
 * its descriptor. Its title is looked up by fragment class in a parallel map of string resources.
 * switch_to_tab finds a class's index in that list and moves the pager to it.
 */
package app.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.fragments.FragmentAudioPlayer;
import app.fragments.FragmentOfBookCloudSoundFiles;
import app.fragments.FragmentOfChapterCloudSoundFiles;

import d.fad7.ActivityWithFragments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final
class AdapterOfAudioFragments
extends FragmentStatePagerAdapter
{
	private static
	final
	String ID
		= "AdapterOfAudioFragments";

	private
	final
	Context context;

	private static
	final
	List<ActivityWithFragments.FragmentInfo> FRAGMENTS;

	private static
	final
	Map<Class<? extends Fragment>, Integer> FRAGMENT_TITLES;

	/**
	 * The order of the adds sets the tab order. Every class added to fragments needs a title
	 * entry, or getPageTitle unboxes a null Integer and throws a NullPointerException.
	 */
	static
	{
		List<ActivityWithFragments.FragmentInfo> fragments = new ArrayList<>();
		Map<Class<? extends Fragment>, Integer> fragment_titles = new HashMap<>();

		fragments.add(new ActivityWithFragments.FragmentInfo(FragmentOfBookCloudSoundFiles.class));
		fragment_titles.put(FragmentOfBookCloudSoundFiles.class, R.string.books);

		fragments.add(new ActivityWithFragments.FragmentInfo(FragmentOfChapterCloudSoundFiles.class));
		fragment_titles.put(FragmentOfChapterCloudSoundFiles.class, R.string.chapters);

		fragments.add(new ActivityWithFragments.FragmentInfo(FragmentAudioPlayer.class));
		fragment_titles.put(FragmentAudioPlayer.class, R.string.player);

		FRAGMENTS
			= Collections.unmodifiableList(fragments);

		FRAGMENT_TITLES
			= Collections.unmodifiableMap(fragment_titles);
	}

	public
	AdapterOfAudioFragments(final Context context, final FragmentManager fm)
	{
		super(fm);

		this.context = context;
	}

	@Override
	public
	Fragment getItem(final int position)
	{
		// The position indexes the static list directly: 0 gives the book files page and 2 the
		// player.
		return FRAGMENTS.get(position).newFragment();
	}

	@Override
	public
	int getCount()
	{
		return FRAGMENTS.size();
	}

	@Override
	public
	CharSequence getPageTitle(final int position)
	{
		return context.getString(FRAGMENT_TITLES.get(FRAGMENTS.get(position).cls));
	}

	public
	void switch_to_tab(final Class<? extends Fragment> fragment_class, final ViewPager viewPager)
	{
		// Classes are matched by identity and the first match wins. A class not in the list leaves
		// the pager unchanged.
		for(int i = 0; i < FRAGMENTS.size(); i ++)
			if(FRAGMENTS.get(i).cls == fragment_class)
			{
				viewPager.setCurrentItem(i);

				break;
	}}
}
