/*
 * Shows verse rows in one of three modes fixed at construction: plain verse, daily verse with a
 * share button, or note with an edit button. The mode picks the row layout, the text that is
 * shown, and the ad place and ad unit handed to BaseListAdapter through an anonymous
 * DefaultAdOptions. Every row also shows a book, chapter and verse reference. Taps, shares and
 * edits all go to one ItemClickHandler that is read at tap time. A null mode acts as VERSE.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.ads.AdMob;

import app.ads2.AdUnitId;
import d.fad7.RvAdapter;
import d.res.Views;
import app.cyrenor.SipHash;

import dl.ad_settings.AdPlace;

public final class AdapterOfVerses extends BaseListAdapter {
    private static final String ID = "0163446e-401c8697-a40ee244-1d54e7e6" + "." + AdapterOfVerses.class.getSimpleName();
    private final Mode mode;
    private ItemClickHandler itemClickHandler;

    public AdapterOfVerses(Context context, Mode mode) {
        super(context, new DefaultAdOptions() {
            // The options resolve the mode from the constructor argument because the adapter's
            // mode field is not yet assigned while the super constructor runs.
            private final Mode _mode = Mode.defaultOr(mode);
            private final AdUnitId defaultId = AdMob.ID_NATIVE;

            @Override
            public AdPlace adPlace() {
                // VERSE and DAILY_VERSE each have their own ad place; NOTE and anything else get
                // null.
                switch (_mode) {
                    case VERSE:
                        return AdPlace.NATIVE_TESTAMENTS;
                    case DAILY_VERSE:
                        return AdPlace.NATIVE_VERSICULOS_DIARIOS;
                    case NOTE:
                    default:
                        return null;
                }
            }

            @Override
            public AdUnitId adUnitId() {
                // For both ad places the unit comes from AdMob.getAdUnitId, with the native id
                // passed as the default; NOTE uses the native id directly.
                switch (_mode) {
                    case VERSE:
                        return AdMob.getAdUnitId(AdPlace.NATIVE_TESTAMENTS, defaultId);
                    case DAILY_VERSE:
                        return AdMob.getAdUnitId(AdPlace.NATIVE_VERSICULOS_DIARIOS, defaultId);
                    case NOTE:
                    default:
                        return defaultId;
                }
            }
        });
        this.mode = Mode.defaultOr(mode);

        setHasStableIds(true);
    }

    @Override
    protected RecyclerView.ViewHolder makeItemViewHolder(ViewGroup parent, Class<? extends RvAdapter.Item> clazz) {
        if (clazz == Verse.class) {
            // The layout comes from the mode, so a single adapter builds only one kind of verse
            // row.
            return new VerseViewHolder(LayoutInflater.from(parent.getContext()).inflate(mode.resLayout, parent, false));
        } else
            return null;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder _holder, RvAdapter.Item _item) {
        if (_item instanceof Verse)
            bindVerseViewHolder((VerseViewHolder) _holder, (Verse) _item);
    }

    private void bindVerseViewHolder(VerseViewHolder holder, Verse verse) {
        // Only the button that belongs to the mode gets a listener: DAILY_VERSE wires share, NOTE
        // wires edit and shows the note text instead of the verse, and VERSE wires neither.
        switch (mode) {
            case VERSE:
                holder.textContent.setText(verse.textVerse);
                break;
            case DAILY_VERSE:
                holder.textContent.setText(verse.textVerse);

                holder.cmdShare.setOnClickListener((v) -> {
                    if (itemClickHandler != null)
                        itemClickHandler.onShareClick(verse);
                });
                break;
            case NOTE:
                holder.textContent.setText(verse.textNote);

                holder.cmdEdit.setOnClickListener((v) -> {
                    if (itemClickHandler != null)
                        itemClickHandler.onEditClick(verse);
                });
                break;
        }
        // Builds the reference as book, chapter, colon, verse, so bookName "Psalms", chapter 23
        // and verse 1 give "Psalms 23:1".
        holder.textHint.setText(String.format("%s %d:%d", verse.bookName, verse.chapter, verse.verse));

        holder.itemView.setOnClickListener((v) -> {
            if (itemClickHandler != null)
                itemClickHandler.onClick(verse);
        });
    }

    public void setItemClickHandler(ItemClickHandler handler) {
        itemClickHandler = handler;
    }

    public interface ItemClickHandler {
        void onClick(Verse item);

        void onEditClick(Verse item);

        void onShareClick(Verse item);
    }

    public enum Mode {
        VERSE(R.layout.adapter__of_verses__list_item__verse),
        DAILY_VERSE(R.layout.adapter__of_verses__list_item__daily_verse),
        NOTE(R.layout.adapter__of_verses__list_item__note);

        private final int resLayout;

        Mode(int resLayout) {
            this.resLayout = resLayout;
        }

        /**
         * The constructor and the ad options both go through this method, so they agree on VERSE
         * when given null.
         */
        public static Mode defaultOr(Mode mode) {
            return mode != null ? mode : VERSE;
        }
    }

    public static final class Verse implements RvAdapter.Item {
        public final long id;
        private final long itemId;
        public final long bookId;
        public final String bookName;
        public final int chapter;
        public final int verse;
        public final String textVerse;
        public final String textNote;

        public Verse(long id, long bookId, String bookName,
                     int chapter, int verse,
                     String textVerse, String textNote) {
            // The RecyclerView id is SipHash.hash_str over a fixed prefix plus id, so it follows
            // the verse id. Verse keeps the default identity equals.
            itemId = SipHash.hash_str("b9876952-c8da5d34-263019a5-11e00d72." + id);
            this.id = id;
            this.bookId = bookId;
            this.bookName = bookName;
            this.chapter = chapter;
            this.verse = verse;
            this.textVerse = textVerse;
            this.textNote = textNote;
        }

        @Override
        public long id() {
            return itemId;
        }
    }

    /**
     * All four views are looked up in every mode's layout, but cmdEdit and cmdShare are only used
     * by the modes that wire them.
     */
    protected static final class VerseViewHolder extends RecyclerView.ViewHolder {
        private final TextView textContent;
        private final TextView textHint;
        private final View cmdEdit;
        private final View cmdShare;

        public VerseViewHolder(View itemView) {
            super(itemView);
            textContent = Views.findById(itemView, R.id.text__content);
            textHint = Views.findById(itemView, R.id.text__hint);
            cmdEdit = Views.findById(itemView, R.id.cmd__edit);
            cmdShare = Views.findById(itemView, R.id.cmd__share);
        }
    }
}
