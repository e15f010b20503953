/*
 * Lists a fixed array of mini action buttons. Each button shows a title and an icon taken from
 * resource ids. Taps are reported to an ItemClickHandler along with the tapped MiniFab. A null
 * array gives an empty list. Stable ids come from each MiniFab's hash of its three resource ids.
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

import d.res.Views;

import java.util.Arrays;

public final class AdapterOfMiniFabs extends RecyclerView.Adapter<AdapterOfMiniFabs.ViewHolder> {
    private final Context context;
    private final MiniFab[] fabList;
    private ItemClickHandler itemClickHandler;

    public AdapterOfMiniFabs(Context context, MiniFab[] fabList) {
        this.context = context;
        this.fabList = fabList;

        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return fabList != null ? fabList.length : 0;
    }

    @Override
    public long getItemId(int position) {
        // Two entries with the same resId, title and icon get the same id.
        return fabList[position].hashCode();
    }

    @Override
    public AdapterOfMiniFabs.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(ViewHolder.LAYOUT_ID, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        final MiniFab item = fabList[position];

        vh.textTitle.setText(item.resTitle);
        vh.img.setImageResource(item.resIcon);

        View.OnClickListener onClickListener = (v) -> {
            // Both the item and the handler are looked up when the tap happens, using the holder's
            // current position, so a handler set after binding still receives taps.
            if (itemClickHandler != null)
                itemClickHandler.onClick(fabList[vh.getAdapterPosition()]);
        };
        // Attach listener to both the card and the image container.
        for (View v : new View[]{
                vh.card, vh.containerImg,
        })
            v.setOnClickListener(onClickListener);
    }

    public void setItemClickHandler(ItemClickHandler handler) {
        itemClickHandler = handler;
    }

    public interface ItemClickHandler {
        void onClick(MiniFab item);
    }

    /**
     * Only resId is visible outside the adapter; the title and icon ids are used just when
     * binding.
     */
    public static final class MiniFab {
        public final int resId;
        private final int resTitle;
        private final int resIcon;

        public MiniFab(int resId, int resTitle, int resIcon) {
            this.resId = resId;
            this.resTitle = resTitle;
            this.resIcon = resIcon;
        }

        @Override
        public int hashCode() {
            // Mixes resId, title and icon in that order, so swapping title and icon usually gives
            // a different hash.
            return Arrays.hashCode(new int[]{resId, resTitle, resIcon});
        }
    }

    protected static final class ViewHolder extends RecyclerView.ViewHolder {
        private static final int LAYOUT_ID = R.layout.adapter__of_mini_fabs__list_item__fab;
        private final View card;
        private final TextView textTitle;
        private final View containerImg;
        private final ImageView img;

        public ViewHolder(View itemView) {
            super(itemView);
            card = Views.findById(itemView, R.id.card);
            textTitle = Views.findById(itemView, R.id.text__title);
            containerImg = Views.findById(itemView, R.id.container__img);
            img = Views.findById(itemView, R.id.img);
        }
    }
}
