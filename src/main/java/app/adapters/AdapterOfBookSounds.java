/*
 * Shows a book's chapters as a list in which each row shows a localized chapter label and passes
 * taps to a replaceable handler. The base adapter asks makeItemViewHolder for a holder per item
 * class and then calls bindItemViewHolder. Both handle only Chapter, and makeItemViewHolder
 * returns null for any other item class. Each Chapter carries an id derived from its book and
 * chapter, which is what setHasStableIds relies on.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;

import d.fad7.RvAdapter;
import d.res.Views;
import app.cyrenor.SipHash;

public final class AdapterOfBookSounds extends BaseListAdapter {
    private static final String ID = "eea2be71-5034ac7b-1721a7da-b8563d59.AdapterOfBookSounds";
    private ItemClickHandler itemClickHandler;
    
    public AdapterOfBookSounds(Context context) {
        super(context, null);
        // Stable ids come from Chapter.id(), so RecyclerView can keep the same row identity for an
        // equal book and chapter pair across data updates.
        setHasStableIds(true);
    }
    
    @Override protected RecyclerView.ViewHolder makeItemViewHolder(ViewGroup parent, Class<? extends RvAdapter.Item> type) {
        if (type == Chapter.class)
            return new ChapterViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    ChapterViewHolder.LAYOUT_ID, parent, false));
        return null;
    }
    
    @Override protected void bindItemViewHolder(RecyclerView.ViewHolder holder, RvAdapter.Item item) {
        if (item instanceof Chapter) bindChapterViewHolder((ChapterViewHolder) holder, (Chapter) item);
    }
    
    private void bindChapterViewHolder(ChapterViewHolder holder, Chapter chapter) {
        holder.textTitle.setText(context.getString(R.string.fmt__chapter_x, chapter.chapter));
        holder.itemView.setOnClickListener(v -> {
            // The field is read when the tap happens, not at bind time, so a handler set or
            // cleared after binding still takes effect; with no handler the tap is ignored.
            final ItemClickHandler handler = itemClickHandler;
            if (handler != null) handler.onClick(chapter);
        });
    }
    
    public void setItemClickHandler(ItemClickHandler itemClickHandler) {
        this.itemClickHandler = itemClickHandler;
    }
    
    public interface ItemClickHandler {
        void onClick(Chapter chapter);
    }
    
    
    public static final class Chapter implements RvAdapter.Item {
        private final long itemId;
        public final long bookId;
        public final int chapter;
    
        public Chapter(long bookId, int chapter) {
            // Hashes a fixed prefix joined with the book id and chapter, e.g. book 3 chapter 12
            // hashes a string ending in ".3.12". Distinct pairs give distinct strings, so ids
            // differ unless the hash collides.
            this.itemId = SipHash.hash_str("295ac122-cfc6961e-8a57de11-31c1ac35." + bookId + "." + chapter);
            this.bookId = bookId;
            this.chapter = chapter;
        }
    
        @Override public long id() {
            return itemId;
        }
    }
    
    
    protected static final class ChapterViewHolder extends RecyclerView.ViewHolder {
        private static final int LAYOUT_ID = R.layout.adapter__of_book_sounds__list_item__chapter;
        
        private final TextView textTitle;
        
        public ChapterViewHolder(View itemView) {
            super(itemView);
    
            textTitle = Views.findById(itemView, R.id.text__title);
        }
    }
}
