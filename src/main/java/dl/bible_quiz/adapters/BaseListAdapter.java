/*
 * Base for list adapters built on RvAdapter. It makes RvAdapter's holder creation and binding
 * final and routes them to makeItemViewHolder and bindItemViewHolder, so subclasses supply only
 * those two hooks. It also declares click and options-menu callback interfaces that identify an
 * item by id, tag, uri and an extras bundle.
 */
package dl.bible_quiz.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import d.fad7.RvAdapter;

import java.util.List;

public abstract class BaseListAdapter extends RvAdapter {

    public interface ItemClickHandler{
        void onClick(long itemId, String itemTag, Uri itemUri, @NonNull Bundle itemX);
    }

    //------------------------------------------------------

    public interface ItemOptionsMenuHandler{
        /**
         * Lets the menu resource depend on the item id, so different items can show different
         * option menus.
         */
        @MenuRes int getMenuRes(long itemId);
        boolean onMenuItemClick(@NonNull MenuItem mi, long itemId, String itemTag, Uri itemUri, @NonNull Bundle itemX);
        void onSetupMenu(@NonNull Menu menu, long itemId, String itemTag, Uri itemUri, @NonNull Bundle itemX);
    }

    //==============================================================================================

    private static final String ID = "BaseListAdapter";

    //------------------------------------------------------

    protected BaseListAdapter(Context context){
        super(context);
    }

    //------------------------------------------------------

    protected abstract RecyclerView.ViewHolder makeItemViewHolder(ViewGroup parent, @NonNull Class<? extends Item> viewType);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, @NonNull Item item);

    //------------------------------------------------------

    @Override
    protected final RecyclerView.ViewHolder makeViewHolder(ViewGroup parent, @NonNull Class<? extends Item> viewType){
        // Final here, so subclasses cannot bypass the item hooks. The view type passed along is an
        // item class, which is what AdapterOfAnswers matches on.
        return makeItemViewHolder(parent, viewType);
    }

    @Override
    protected final void bindViewHolder(RecyclerView.ViewHolder holder, @NonNull Item item){
        bindItemViewHolder(holder, item);
    }

    //------------------------------------------------------

    @Override
    public void setData(List<Item> data) {
        super.setData(data);
    }
}
