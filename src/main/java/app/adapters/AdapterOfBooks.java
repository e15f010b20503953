/*
 * Lists books as rows showing initials, the name and a subtitle. The subtitle kind is fixed at
 * construction: either the chapter count or the downloaded sound count, each as a quantity-aware
 * plural string. Binding a row also records the book's chapter count in Bible's cache, so the
 * cache fills only for books that have been shown. Taps go to a handler that can be replaced at
 * any time. make_initials is also used by AdapterOfChapterCloudSoundFiles for its initials badge.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.providers.Bible;

import d.fad7.RvAdapter;
import d.res.Views;
import app.cyrenor.SipHash;

public final class AdapterOfBooks extends BaseListAdapter {
    private static final String ID = "b1589c1f-372bae4d-9d754c40-03ba072f.AdapterOfBooks";
    private final Subtitle subtitle;
    private ItemClickHandler itemClickHandler;
    
    
    /**
     * Returns null for null or empty input. With several words it takes the first letter of each;
     * with one word it takes the first two letters; all are upper-cased. For example, "Song of
     * Songs" gives "SOS", "Genesis" gives "GE" and "a" gives "A".
     */
    protected static String make_initials(String s) {
        if (TextUtils.isEmpty(s)) return null;
        
        final StringBuilder builder = new StringBuilder(s.length() / 3);
        final String[] split = s.split("\\s+");
        for (String w : split) {
            // Runs of whitespace count as one separator, but leading whitespace yields an empty
            // first piece. That piece is skipped here yet still counts toward split.length, so "
            // John" gives "J", not "JO".
            if (w.length() <= 0) continue;
            builder.append(Character.toUpperCase(w.charAt(0)));
            if (split.length <= 1 && w.length() > 1)
                builder.append(Character.toUpperCase(w.charAt(1)));
        }
        return builder.toString();
    }
    
    
    public AdapterOfBooks(Context context, Subtitle subtitle) {
        super(context, BaseListAdapter.DEFAULT_AD_OPTIONS);
        // A null subtitle falls back to CHAPTER_COUNT, so the switch in bindBookViewHolder never
        // receives null, which would throw.
        this.subtitle = Subtitle.defaultOr(subtitle);
        setHasStableIds(true);
    }
    
    @Override protected RecyclerView.ViewHolder makeItemViewHolder(ViewGroup parent, Class<? extends RvAdapter.Item> type) {
        if (type == Book.class)
            return new BookViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    BookViewHolder.LAYOUT_ID, parent, false));
        return null;
    }
    
    @Override protected void bindItemViewHolder(RecyclerView.ViewHolder holder, RvAdapter.Item item) {
        if (item instanceof Book) bindBookViewHolder((BookViewHolder) holder, (Book) item);
    }
    
    private void bindBookViewHolder(BookViewHolder holder, Book book) {
        final Resources res = context.getResources();
        
        // Runs on every bind, so the cached count is written again each time the row scrolls into
        // view.
        Bible.setChapterCountCache(book.id, book.chapterCount);
        holder.textInitials.setText(make_initials(book.name));
        holder.textTitle.setText(book.name);
    
        switch (subtitle) {
            case CHAPTER_COUNT:
                // getQuantityString picks the plural form from the count and also passes the count
                // as the format argument, so 1 and 50 can select different wordings.
                holder.textSubtitle.setText(res.getQuantityString(
                        R.plurals.fmt__x_chapters, book.chapterCount, book.chapterCount));
                break;
            case DOWNLOADED_SOUND_COUNT:
                holder.textSubtitle.setText(res.getQuantityString(
                        R.plurals.fmt__x_sounds, book.downloadedSoundCount, book.downloadedSoundCount));
                break;
        }
    
        holder.itemView.setOnClickListener(v -> {
            final ItemClickHandler handler = itemClickHandler;
            if (handler != null) handler.onClick(book);
        });
    }
    
    public void setItemClickHandler(ItemClickHandler itemClickHandler) {
        this.itemClickHandler = itemClickHandler;
    }
    
    public interface ItemClickHandler {
        void onClick(Book book);
    }
    
    
    public enum Subtitle {
        CHAPTER_COUNT,
        DOWNLOADED_SOUND_COUNT;
        
        private static Subtitle defaultOr(Subtitle subtitle) { return subtitle != null ? subtitle : CHAPTER_COUNT; }
    }
    
    
    public static final class Book implements RvAdapter.Item {
        private final long itemId;
        public final long id;
        public final String name;
        public final int chapterCount;
        public final int downloadedSoundCount;
    
        public Book(long id, String name, int chapterCount, int downloadedSoundCount) {
            // Hashes a fixed prefix plus the book id only, so the row keeps its identity when the
            // name or counts change.
            this.itemId = SipHash.hash_str("ae87f2f3-d1994875-5ca9e79c-c0082e65." + id);
            this.id = id;
            this.name = name;
            this.chapterCount = chapterCount;
            this.downloadedSoundCount = downloadedSoundCount;
        }
    
        @Override public long id() {
            return itemId;
        }
    }
    
    
    protected static final class BookViewHolder extends RecyclerView.ViewHolder {
        private static final int LAYOUT_ID = R.layout.adapter__of_books__list_item__book;
        
        private final TextView textInitials;
        private final TextView textTitle;
        private final TextView textSubtitle;
        
        public BookViewHolder(View itemView) {
            super(itemView);
            
            textInitials = Views.findById(itemView, R.id.text__initials);
            textTitle = Views.findById(itemView, R.id.text__title);
            textSubtitle = Views.findById(itemView, R.id.text__subtitle);
        }
    }
}
