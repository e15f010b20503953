/*
 * Shows a list of images in a RecyclerView and loads each picture by its URI through the app's
 * Fresco helper into a drawee. Each drawee's height is set from the shorter screen side. Rows of
 * other kinds can sit in the same list through BaseListAdapter, but only Image rows are built and
 * bound here. Row taps go to an ItemClickHandler, which is read at tap time. Favorite and share
 * taps go to an ItemCmdHandler, which is read when the row is bound, so setting it later only
 * changes rows bound afterwards.
 */
package app.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.kit.Fresco;

import com.facebook.drawee.view.SimpleDraweeView;

import d.fad7.RvAdapter;
import d.res.Ru;
import d.res.Views;
import app.cyrenor.SipHash;

import java.util.Arrays;

public final class AdapterOfImages extends BaseListAdapter {
    private static final String ID = "bdb9d377-9e2b59a9-3700cb88-895ed559" + "." + AdapterOfImages.class.getSimpleName();
    private final int screenWidth;
    private final float heightRatio;
    private final int colorFavoriteOff, colorFavoriteOn;
    private final float defaultCmdAlpha;
    private ItemClickHandler itemClickHandler;
    private ItemCmdHandler itemCmdHandler;

    public AdapterOfImages(Context context, float aspectRatio, AdOptions adOptions) {
        super(context, adOptions);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The smaller of width and height is the short side of the display in either orientation;
        // for example, 1080×2340 gives 1080.
        screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

        heightRatio = aspectRatio;

        colorFavoriteOff = Ru.getColor(context, R.color.adapter__of_images__list_item__image__cmd__favorite__foreground__off);
        colorFavoriteOn = Ru.getColor(context, R.color.adapter__of_images__list_item__image__cmd__favorite__foreground__on);
        defaultCmdAlpha = Ru.getFloat(context, R.dimen.adapter__of_images__list_item__image__cmd__alpha);

        // Each Image supplies a hashed long of its id through id() for these stable ids.
        setHasStableIds(true);
    }

    @Override
    protected RecyclerView.ViewHolder makeItemViewHolder(ViewGroup parent, Class<? extends RvAdapter.Item> clazz) {
        // Any item class other than Image gets null here.
        if (clazz == Image.class) {
            return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(ImageViewHolder.LAYOUT_ID, parent, false));
        } else
            return null;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder _holder, RvAdapter.Item _item) {
        if (_item instanceof Image)
            bindImageViewHolder((ImageViewHolder) _holder, (Image) _item);
    }

    private void bindImageViewHolder(ImageViewHolder holder, Image image) {
        ViewGroup.LayoutParams lp = holder.drawee.getLayoutParams();
        // The height is the short side times the ratio, rounded, so 1080 pixels and a ratio of
        // 0.75 give an 810-pixel drawee. With no layout params the height is left as inflated.
        if (lp != null) {
            lp.height = Math.round(screenWidth * heightRatio);
            holder.drawee.setLayoutParams(lp);
        }

        Fresco.setupDraweeView(context, holder.drawee);
        holder.drawee.setImageURI(image.uri);

        holder.itemView.setOnClickListener((v) -> {
            if (itemClickHandler != null) {
                // Ad rows are no images: the handler gets the place of the image among the images.
                int ind = 0;
                // Counts the Image items before this row's current position; in [Image, ad,
                // Image], tapping the third row gives 1.
                for (RvAdapter.Item item : get_data().subList(0, holder.getAdapterPosition())) if (item instanceof Image) ind++;
                itemClickHandler.onClick(image, ind);
            }
        });

        // This local copy is what the button listeners call. A null handler hides the whole
        // command group for this row.
        final ItemCmdHandler itemCmdHandler = this.itemCmdHandler;
        if (itemCmdHandler == null)
            holder.cmdGroup.setVisibility(View.GONE);
        else {
            holder.cmdGroup.setVisibility(View.VISIBLE);
            // A favorite is drawn in the on color at full opacity; otherwise it uses the off color
            // at the dimmed alpha from resources.
            holder.imgFavorite.setColorFilter(image.favorite ? colorFavoriteOn : colorFavoriteOff);
            holder.imgFavorite.setAlpha(image.favorite ? 1f : defaultCmdAlpha);

            // A single listener serves both buttons and chooses the action by the clicked view's
            // id.
            View.OnClickListener clickListener = (v) -> {
                switch (v.getId()) {
                    case R.id.cmd__favorite:
                        itemCmdHandler.favoriteClicked(image);
                        break;
                    case R.id.cmd__share:
                        itemCmdHandler.shareClicked(image);
                        break;
                }
            };

            for (View v : new View[]{
                    holder.cmdFavorite, holder.cmdShare
            })
                v.setOnClickListener(clickListener);
        }
    }

    public void setItemClickHandler(ItemClickHandler handler) {
        itemClickHandler = handler;
    }

    public void setItemCmdHandler(ItemCmdHandler handler) {
        itemCmdHandler = handler;
    }

    public interface ItemClickHandler {
        void onClick(Image item, int position);
    }

    public interface ItemCmdHandler {
        void favoriteClicked(Image item);

        void shareClicked(Image image);
    }

    /**
     * favorite is the only mutable field, and a change shows only after the row is bound again;
     * extras is stored but never read here.
     */
    public static final class Image implements RvAdapter.Item {
        private final long itemId;
        public final long id;
        public final String uri;
        public final Object extras;
        public boolean favorite = false;

        public Image(long id, String uri, Object extras) {
            // The RecyclerView id is computed by SipHash.hash_str over a fixed prefix plus id, so
            // equal ids give equal item ids.
            itemId = SipHash.hash_str("94b2bb91-cf010244-8edff00f-a2ba285e." + id);
            this.id = id;
            this.uri = uri;
            this.extras = extras;
        }

        @Override
        public int hashCode() {
            // Equality and the hash use only id, so Images that share an id but differ in uri or
            // favorite count as equal.
            return Arrays.hashCode(new long[]{id});
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof Image) &&
                    (((Image) o).id == id);
        }

        @Override
        public long id() {
            return itemId;
        }
    }

    protected static final class ImageViewHolder extends RecyclerView.ViewHolder {
        private static final int LAYOUT_ID = R.layout.adapter__of_images__list_item__image;
        private final SimpleDraweeView drawee;
        private final View cmdGroup;
        private final View cmdFavorite;
        private final ImageView imgFavorite;
        private final View cmdShare;

        public ImageViewHolder(View itemView) {
            super(itemView);
            drawee = Views.findById(itemView, R.id.drawee);
            cmdGroup = Views.findById(itemView, R.id.cmd_group);
            cmdFavorite = Views.findById(itemView, R.id.cmd__favorite);
            imgFavorite = Views.findById(itemView, R.id.img__favorite);
            cmdShare = Views.findById(itemView, R.id.cmd__share);
        }
    }
}
