/*
 * Describes one chapter sound file and loads the full list of them from a raw JSON resource. parse
 * builds the list, tags every entry with a SipHash of the current default language, makes it
 * unmodifiable and keeps it in FILES; later calls return it while FILES.get() yields a non-null
 * list. find and find_book scan the list that parse returns. Equality and hashing use the language
 * hash, book id and chapter, but not size.
 */
package app.kit;

import android.content.Context;
import android.util.Log;

import app.App;
import app.R;
import app.providers.Bible;

import d.res.Ru;
import app.cyrenor.SipHash;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public final class CloudSoundFile
    implements Serializable
{
    public final long book_id;
    public final int chapter;
    public final long size;
    /**
     * SipHash of Locale.getDefault().getLanguage() taken when parse ran; it is the same for every
     * entry of one list.
     */
    public final long locale_hash;


    private static final long serialVersionUID = 0L;


    private static final LocaleMap<List<CloudSoundFile>> FILES = new LocaleMap<>();

    public static List<CloudSoundFile> parse( Context ctx )
    {
        final List<CloudSoundFile> fromCache = FILES.get();
        if (fromCache != null)
            return fromCache;


        try
        {
            long curLocaleHash = SipHash.hash_str( Locale.getDefault().getLanguage() );

            JSONArray items = new JSONArray( Ru.read_raw_res_to_str( ctx, R.raw.json__cloud_sound_files ) );
            List<CloudSoundFile> res = new ArrayList<>( items.length() );
            for (int i = 0; i < items.length(); ++i)
            {
                // Each element is itself an array read by position as [book_id, chapter, size];
                // [40, 5, 1234567] becomes book 40, chapter 5, size 1,234,567.
                JSONArray it = items.getJSONArray( i );
                res.add
                (
                    new CloudSoundFile
                    (
                        curLocaleHash,

                        it.getLong( 0 ),
                        it.getInt( 1 ),
                        it.getLong( 2 )
                    )
                );
            }
            res = Collections.unmodifiableList( res );
            FILES.put( res );
            return res;
        }
        catch (Throwable err)
        {
            // Any failure in reading or parsing lands here. The empty list returned is not stored
            // in FILES, so the next call tries again.
            Log.e
            (
                App.TAG,
                err.getMessage(), err
            );

            return Collections.unmodifiableList( new ArrayList<>() );
        }
    }


    public static CloudSoundFile find( Context ctx, long book_id, int chapter )
    {
        // Linear scan that returns the first entry matching both book and chapter, or null when
        // none matches.
        CloudSoundFile res = null;

        List<CloudSoundFile> book_sounds = parse( ctx );
        for (Iterator<CloudSoundFile> it = book_sounds.iterator(); it.hasNext(); )
        {
            CloudSoundFile file = it.next();
            if (( file.book_id == book_id ) && ( file.chapter == chapter ))
            {
                res = file;
                break;
            }
        }

        return res;
    }



    /**
     * @return the book's sound files if any were found;
     *         or <code>null</code> if none were found.
     */
    public static List<CloudSoundFile> find_book( Context ctx, long book_id )
    {
        List<CloudSoundFile> res = null;

        List<CloudSoundFile> book_sounds = parse( ctx );
        // Relies on each book's entries being adjacent in the resource. The scan stops at the
        // first non-matching entry after a match, so a chapter listed apart from the rest would be
        // missed.
        for (Iterator<CloudSoundFile> it = book_sounds.iterator(); it.hasNext(); )
        {
            CloudSoundFile next = it.next();
            if (next.book_id == book_id)
            {
                if (res == null)
                    res = new ArrayList<>( 50 );
                res.add( next );
            }
            else if (res != null)
                break;// we've gone through all chapters
        }

        return res;
    }



    private CloudSoundFile( long locale_hash, long book_id, int chapter, long size )
    {
        this.locale_hash = locale_hash;
        this.book_id = book_id;
        this.chapter = chapter;
        this.size = size;
    }


    public File local_file( Context ctx )
    {
        // The path comes from book and chapter only; locale_hash plays no part.
        return Bible.getSoundFile( ctx, this.book_id, this.chapter );
    }



    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal objects get equal hashes;
        // the cast keeps the low 32 bits of the 64-bit SipHash.
        return (int) SipHash.hash_str( Long.toString( this.locale_hash ) + ":" + this.book_id + ":" + this.chapter );
    }


    @Override
    public boolean equals( Object o )
    {
        boolean res = false;
        // Exact class check. Size is left out of the comparison, so two entries that differ only
        // in size are equal.
        if (( o != null ) && ( o.getClass() == CloudSoundFile.class ))
        {
            CloudSoundFile other = (CloudSoundFile) o;
            res =
                    ( this.locale_hash == other.locale_hash ) &&
                    ( this.book_id == other.book_id ) &&
                    ( this.chapter == other.chapter );
        }
        return res;
    }


    @Override
    public String toString()
    {
        // %08x pads the hash to at least eight hex digits; a full 64-bit value prints up to
        // sixteen.
        return String.format( "Locale: %08x, book: %,d, chapter: %,d", this.locale_hash, this.book_id, this.chapter );
    }
}
