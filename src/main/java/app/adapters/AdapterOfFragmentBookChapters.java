/*
 * Feeds a pager with one FragmentBookChapter page per row of a chapters cursor, each titled with a
 * localized chapter label. changeCursor rebuilds the page descriptions from a cursor and swaps
 * them in, notifying the pager, only when the content differs from the previous call. The
 * constructor runs it once for the initial cursor. getItem creates pages lazily from the stored
 * fragment class and arguments.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.App;
import app.R;
import app.fragments.FragmentBookChapter;

import d.fad7.ActivityWithFragments;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdapterOfFragmentBookChapters extends FragmentStatePagerAdapter {
    private static final String ID = "66142463-d5b8e2a9-f24ef89c-d35f3f9e.AdapterOfFragmentBookChapters";
    private final List<ActivityWithFragments.FragmentInfo> fragmentInfos = new ArrayList<>();
    private final Context context;
    /**
     * SHA-512 digest of the previous cursor's book id and chapters. It starts null, so the first
     * call with a working digest always counts as changed.
     */
    private byte[] hash;
    
    public AdapterOfFragmentBookChapters(Context context, FragmentManager fm, long book_id, int chapter,
                                         int verse, Cursor chaptersCursor) {
        super(fm);
        this.context = context;
        changeCursor(book_id, chapter, verse, chaptersCursor);
    }
    
    @Override public Fragment getItem(int position) {
        return fragmentInfos.get(position).newFragment();
    }
    
    @Override public int getCount() { return fragmentInfos.size(); }
    
    @Override public CharSequence getPageTitle(int position) {
        return context.getString(R.string.fmt__chapter_x, fragmentInfos.get(position).args
                .getInt(FragmentBookChapter.EXTRA_CHAPTER));
    }
    
    /**<p>A hash over the book id and chapter numbers tells whether the chapter list has changed;
     * without a digest, only the item count is compared.</p>*/
    public final synchronized void changeCursor(long book_id, int chapter, int verse, Cursor chaptersCursor) {
        ArrayList<ActivityWithFragments.FragmentInfo> infos = null;
        boolean changed;
    
        MessageDigest digestSHA512;
        try { digestSHA512 = MessageDigest.getInstance("SHA-512"); }
        catch (Throwable e) {
            digestSHA512 = null;
            Log.e(App.TAG, e.getMessage(), e);
        }
        // A null or empty cursor leaves infos null. If a change is detected, the pages are then
        // emptied.
        if (chaptersCursor != null && chaptersCursor.moveToFirst()) {
            infos = new ArrayList<>(chaptersCursor.getCount());
            ByteBuffer buffer = null;
            if (digestSHA512 != null) {
                // One 8-byte buffer serves both the long book id and each int chapter, and its
                // whole backing array is fed to the digest every time.
                buffer = ByteBuffer.allocate(Long.BYTES);
                buffer.putLong(book_id);
                digestSHA512.update(buffer.array());
            }
            final int colIndex_chapter = chaptersCursor.getColumnIndex("chapter");
            do {
                int chapter_ = chaptersCursor.getInt(colIndex_chapter);
                if (buffer != null && digestSHA512 != null) {
                    ((Buffer) buffer).clear();
                    buffer.putInt(chapter_);
                    digestSHA512.update(buffer.array());
                }
                Bundle args = new Bundle();
                args.putLong(FragmentBookChapter.EXTRA_BOOK_ID, book_id);
                args.putInt(FragmentBookChapter.EXTRA_CHAPTER, chapter_);
                // Only the page for the requested chapter gets the verse argument; other pages
                // open without one.
                if (chapter == chapter_)
                    args.putInt(FragmentBookChapter.EXTRA_VERSE, verse);
                infos.add(new ActivityWithFragments.FragmentInfo(FragmentBookChapter.class, args));
            } while (chaptersCursor.moveToNext());
        }
        if (digestSHA512 != null) {
            byte[] digest = digestSHA512.digest();
            changed = !Arrays.equals(hash, digest);
            hash = digest;
        } else changed = fragmentInfos.size() != (infos == null ? 0 : infos.size());
        if (changed) {
            fragmentInfos.clear();
            if (infos != null) fragmentInfos.addAll(infos);
            notifyDataSetChanged();
        }
    }
}
