/*
 * Base RecyclerView adapter that mixes native ad rows and an optional bottom spacer row into the
 * items a subclass supplies. setData edits the incoming list in place, inserting Ad markers at
 * positions taken from AdOptions and a Padding marker at the end, then passes it to the parent
 * adapter. makeViewHolder and bindViewHolder handle those two marker types here and send every
 * other item to the subclass hooks. Ad views live in an LRU cache keyed by the ad item's id, so
 * rebinding an ad row reuses its view instead of requesting a new ad.
 */
package app.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.App;
import app.R;
import app.ads.AdClicks;
import app.ads.AdMob;
import app.kit.AppSettings;

import app.ads2.AdUnitId;
import app.ads2.Layout;
import d.fad7.RvAdapter;
import app.cyrenor.SipHash;

import dl.ad_settings.AdPlace;

import dla.admob.NativeAdView;
import dla.ads.AdView;
import dla.ads.AdViewEventListener;

import java.util.List;

public abstract class BaseListAdapter extends RvAdapter
{
    private static final String ID = "9146ac6f-9a4464ef-92e61ec7-647ae96f.BaseListAdapter";

    /**
     * Marker item for an ad row. Its id is derived from its insertion index in setData, so the
     * same slot gets the same id on every call and finds its cached view.
     */
    private static final class Ad implements Item
    {
        private static final String ID = "bdbb476c-98c63419-1feda0e8-90c948de.Ad";

        @Override
        public long id()
        { return id; }

        private final long id;
        private AdView adView;

        private Ad(long id) {this.id = id;}
    }


    /**
     * Marker for the bottom spacer row; every Padding hashes the same fixed string, so all share
     * one id, and setData adds at most one per list.
     */
    private static final class Padding implements Item
    {
        private Padding() {}

        @Override
        public long id()
        { return SipHash.hash_str("dd5584b4-34d42f9a-b1520556-2960d918"); }
    }


    private static final class PaddingViewHolder extends RecyclerView.ViewHolder
    {
        private static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.base_list_adapter__padding;

        private PaddingViewHolder(View itemView) {super(itemView);}
    }


    /**
     * Default placement: an ad at index 0 and then every ninth slot, no forced trailing ad, and no
     * AdPlace, so AdClicks skips its per-place counting for these ads.
     */
    public static class DefaultAdOptions implements AdOptions
    {
        @Override
        public AdUnitId adUnitId()
        { return AdMob.ID_NATIVE; }

        @Override
        public AdPlace adPlace()
        { return null; }

        @Override
        public int step()
        { return 9; }

        @Override
        public int firstIndex()
        { return 0; }

        @Override
        public boolean last()
        { return false; }
    }


    public interface ItemOptionsMenuHandler
    {
        int getMenuRes(long itemId);

        boolean onMenuItemClick(MenuItem item, long itemId, String itemName, Uri itemData,
                                Bundle miscData);

        void onSetupMenu(Menu menu, long itemId, String itemName, Uri itemData, Bundle miscData);
    }


    public interface ItemClickHandler
    {
        void onClick(long itemId, String itemName, Uri itemData, Bundle miscData);
    }


    /**
     * firstIndex is the final-list position of the first ad, step is the distance between ad
     * positions (values below 1 act as 1), and last forces an ad at the very end.
     */
    public interface AdOptions
    {
        AdUnitId adUnitId();

        AdPlace adPlace();

        int firstIndex();

        int step();

        boolean last();
    }


    private final LruCache<Long, AdView> adViewCache;
    public static final AdOptions DEFAULT_AD_OPTIONS = new DefaultAdOptions();
    private final AdOptions adOptions;

    protected BaseListAdapter(Context context, AdOptions adOptions)
    {
        super(context);
        // A null adOptions here means setData inserts no Ad items; that happens when the user paid
        // for removal or ads are blocked, for example after AdClicks hit a click limit.
        this.adOptions = !AppSettings.user_bought_ad_removal(context)
            && !AppSettings.Ads.isBlocked(context) ? adOptions : null;
        // Whenever the field above is non-null, the argument was too, so the cache exists whenever
        // Ad items can be inserted; bindAdViewHolder relies on that when it stores a new view.
        adViewCache = (adOptions != null) ? new LruCache<>(10) : null;
    }


    protected abstract RecyclerView.ViewHolder makeItemViewHolder(ViewGroup parent,
                                                                  Class<? extends Item> itemClass);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, Item item);

    @Override
    protected final RecyclerView.ViewHolder makeViewHolder(ViewGroup parent, Class<? extends Item> itemClass)
    {
        if (itemClass == Ad.class)
            return new AdViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ad_view_container, parent, false));
        if (itemClass == Padding.class) return new PaddingViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.base_list_adapter__padding, parent, false));
        return makeItemViewHolder(parent, itemClass);
    }


    private void bindAdViewHolder(AdViewHolder holder, Ad ad)
    {
        AdView adView;
        // On a cache hit the same view is reattached and either refilled with its loaded content
        // or shown with placeholders while its request is still pending.
        if (this.adViewCache != null) adView = this.adViewCache.get(ad.id);
        else adView = null;
        if (adView != null) {
            Log.i(App.TAG, "Getting AdView #" + ad.id + " from cache");
            adView.resume();
            holder.showBannerAd(adView);
            if (adView.isLoaded()) adView.fillAdContent();
            else if (adView instanceof NativeAdView)
                ((NativeAdView) adView).showPlaceholders();
        }
        else { // new AdView
            Log.i(App.TAG, "Creating AdView #" + ad.id);
            holder.removeAllViews();
            // The row at adapter position 0 gets the small native layout and others the big one; a
            // cached view keeps the layout it was created with even if its row later moves.
            adView = new NativeAdView(context,
                AppSettings.Ads.getAdMobConsentStatus(context),
                new Layout(
                    holder.getAdapterPosition() == 0
                        ? R.layout.admob__native__small
                        : R.layout.admob__native__big,
                    adOptions.adUnitId()), null);
            holder.showBannerAd(adView);
            // Cached before loadAd, so a rebind while the request is still pending reuses this
            // view instead of starting a second request.
            this.adViewCache.put(ad.id, adView);
            final AdView v = adView;
            adView.setEventListener(new AdViewEventListener()
            {
                @Override
                public void onFailedToLoad(int errorCode)
                {
                    Log.i(App.TAG,
                        ID + "::AdViewEventListener::onFailedToLoad() -> " + errorCode);
                    holder.showBannerAd(v);
                }

                @Override
                public void onVideoEnded() {}

                @Override
                public void onLoaded()
                {
                    Log.i(App.TAG, ID + "::AdViewEventListener::onLoaded()");
                }

                @Override
                public void onClicked()
                {
                    Log.i(App.TAG, ID + "::AdViewEventListener::onClicked()");
                    AdClicks.report(context, adOptions.adPlace());
                }
            });
            adView.loadAd();
        }
    }


    @Override
    protected final void bindViewHolder(RecyclerView.ViewHolder holder, Item item)
    {
        // Padding rows need no binding; their holder only shows the inflated spacer layout.
        if (item instanceof Ad) bindAdViewHolder((AdViewHolder) holder, (Ad) item);
        else if (!(item instanceof Padding)) bindItemViewHolder(holder, item);
    }

    protected boolean use_bottom_padding() {return false;}

    @Override
    public void setData(List<Item> items)
    {
        if (adOptions != null && items != null && !items.isEmpty()) {
            // Each Ad is inserted in place, shifting later items, and the bound re-reads the
            // growing size. Example with 20 items, first index 0 and step 9: ads land at 0, 9 and
            // 18 with eight items between them, and the list ends at 23 entries.
            for (int i = adOptions.firstIndex(); i >= 0 && i < items.size();
                 i += Math.max(1, adOptions.step()))
                items.add(i,
                    new Ad(SipHash.hash_str(Ad.ID + "." + i)));
            // The trailing ad's id uses the size before adding, which is its own index.
            if (adOptions.last() && !(items.get(items.size() - 1) instanceof Ad))
                items.add(
                    new Ad(SipHash.hash_str(Ad.ID + "." + items.size())));
        }
        // Padding is added after any trailing ad, so when present it is always the last row.
        if (items != null && !items.isEmpty() && use_bottom_padding())
            items.add(new Padding());
        super.setData(items);
    }
}
