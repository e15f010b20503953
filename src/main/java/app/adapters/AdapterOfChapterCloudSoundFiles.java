/*
 * Lists the cloud sound files of one book, one row per chapter, with the book name, chapter label,
 * file size and an action icon. new_instance parses the cloud file list, keeps the given book's
 * entries and hands them to setData. At bind time each row checks whether the chapter's sound file
 * exists on disk, to choose between a play and a download icon. It also checks whether
 * CloudFileDownloader is fetching that file, to swap the icon for a progress bar. Row taps, play
 * taps and download taps reach three separate handler methods.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.kit.CloudSoundFile;
import app.providers.Bible;
import app.services.CloudFileDownloader;

import d.fad7.RvAdapter;
import d.kib.K;
import d.res.Views;
import app.cyrenor.SipHash;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AdapterOfChapterCloudSoundFiles extends BaseListAdapter {
    private ItemClickHandler item_click_handler;
    
    /**
     * Walks the parsed list in order and stops at the first non-matching entry after a match, so
     * only the first contiguous run of the book's files is collected. A book with no files gives
     * an empty list.
     */
    private static List<RvAdapter.Item> load_items(Context context, long book_id) {
        final List<RvAdapter.Item> list = new ArrayList<>(50);
        for (CloudSoundFile file : CloudSoundFile.parse(context)) {
            if (file.book_id == book_id) list.add(new Chapter(file));
            else if (!list.isEmpty()) break;
        }
        return list;
    }
    
    public static AdapterOfChapterCloudSoundFiles new_instance(Context context, long book_id) {
        AdapterOfChapterCloudSoundFiles adapter = new AdapterOfChapterCloudSoundFiles(context);
        adapter.setData(load_items(context, book_id));
        return adapter;
    }
    
    /**
     * Private, so instances come only from new_instance and always start with loaded data.
     */
    private AdapterOfChapterCloudSoundFiles(Context context) {
        super(context, BaseListAdapter.DEFAULT_AD_OPTIONS);
        setHasStableIds(true);
    }
    
    @Override protected RecyclerView.ViewHolder makeItemViewHolder(ViewGroup parent, Class<? extends RvAdapter.Item> type) {
        if (type == Chapter.class)
            return new ChapterViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    ChapterViewHolder.LAYOUT_ID, parent, false));
        return null;
    }
    
    @Override protected void bindItemViewHolder(RecyclerView.ViewHolder holder, RvAdapter.Item item) {
        if (item instanceof Chapter) bind_chapter_view_holder((ChapterViewHolder) holder, (Chapter) item);
    }
    
    private void bind_chapter_view_holder(ChapterViewHolder holder, Chapter chapter) {
        // The book name feeds both the initials badge and the title, which joins the name and the
        // localized chapter label with " - ".
        final String book_name = Bible.getBookName(context, chapter.file.book_id);
        holder.text__initials.setText(AdapterOfBooks.make_initials(book_name));
        holder.text__title.setText(String.format("%s - %s",
                book_name, context.getString(R.string.fmt__chapter_x, chapter.file.chapter)));
        holder.text__size.setText(K.format(chapter.file.size));
        final File sound_file = Bible.getSoundFile(context, chapter.file.book_id, chapter.file.chapter);
        // A sound counts as present only when getSoundFile returns a path that is an existing
        // regular file. Each branch installs its own listener, so a recycled row never keeps the
        // other action.
        if (sound_file != null && sound_file.isFile()) {
            holder.image__icon.setImageResource(R.drawable.cloud_sounds__icon__play);
            holder.image__icon.setOnClickListener(v -> {
                final ItemClickHandler handler = item_click_handler;
                if (handler != null) handler.on_play_click(chapter);
            });
        } else {
            holder.image__icon.setImageResource(R.drawable.cloud_sounds__icon__download);
            holder.image__icon.setOnClickListener(v -> {
                final ItemClickHandler handler = item_click_handler;
                if (handler != null) handler.on_download_click(chapter);
            });
        }
        // Download state is read only while binding, so the progress bar changes only when the row
        // is bound again. Icon and progress bar are exclusive: one is VISIBLE and the other GONE.
        final boolean file_is_being_downloaded = CloudFileDownloader.chapter_is_being_downloaded(chapter.file);
        holder.image__icon.setVisibility(file_is_being_downloaded ? View.GONE : View.VISIBLE);
        holder.progress_bar__downloading.setVisibility(file_is_being_downloaded ? View.VISIBLE : View.GONE);
    
        holder.itemView.setOnClickListener(v -> {
            final ItemClickHandler handler = item_click_handler;
            if (handler != null) handler.on_click(chapter);
        });
    }
    
    public void setItemClickHandler(ItemClickHandler item_click_handler) {
        this.item_click_handler = item_click_handler;
    }
    
    public interface ItemClickHandler {
        void on_click(Chapter chapter);
        void on_play_click(Chapter chapter);
        void on_download_click(Chapter chapter);
    }
    
    
    public static final class Chapter implements RvAdapter.Item {
        private final long item_id;
        public final CloudSoundFile file;
    
        private Chapter(CloudSoundFile file) {
            // Hashes a fixed prefix and the chapter number only; this suffices because load_items
            // puts one book's files in each adapter.
            this.item_id = SipHash.hash_str("637ca5f4-e91f8cf1-841c0817-9882085d." + file.chapter);
            this.file = file;
        }
    
        @Override public long id() {
            return item_id;
        }
    }
    
    
    protected static final class ChapterViewHolder extends RecyclerView.ViewHolder {
        private static final int LAYOUT_ID = R.layout.adapter__of_chapter_cloud_sound_files__list_item__chapter;
        
        private final TextView text__initials;
        private final TextView text__title;
        private final TextView text__size;
        private final ImageView image__icon;
        private final View progress_bar__downloading;
    
        public ChapterViewHolder(View itemView) {
            super(itemView);
        
            text__initials = Views.findById(itemView, R.id.text__initials);
            text__title = Views.findById(itemView, R.id.text__title);
            text__size = Views.findById(itemView, R.id.text__size);
            image__icon = Views.findById(itemView, R.id.image__icon);
            progress_bar__downloading = Views.findById(itemView, R.id.progress_bar__downloading);
        }
    }
}
