package d.fad7;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("ALL")
public abstract class RvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static interface Item {

        long id();

    }

    private final static String ID = "0b30f78d-c9983704-af6126b3-95492d44" + ".RvAdapter";

    /**
     * Maps each view type returned by getItemViewType back to its item class, so
     * onCreateViewHolder can pass the class on.
     */
    private final Map<Integer, Class<? extends Item>> mapOfClasses;

    protected final Context context;
    /**
     * The list is held by reference so setData can swap it from any thread. A null list counts as
     * an empty adapter.
     */
    protected final AtomicReference<List<Item>> data;

    protected RvAdapter(Context context) {
        mapOfClasses = new HashMap<>(2);
        data = new AtomicReference<>(null);
        this.context = context;
    }

    /**
     * Implementation in {@link RvAdapter} is final and cannot be overridden.
     *
     * @see RecyclerView.Adapter#getItemCount()
     */
    @Override
    public final int getItemCount() {
        List<Item> values = data.get();
        return values == null ? 0 : values.size();
    }

    /**
     * Do NOT use this method.
     *
     * @see RecyclerView.Adapter#setHasStableIds(boolean)
     */
    @Override
    public final void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    /**
     * Implementation in {@link RvAdapter} is final and cannot be overridden.
     *
     * @see RvAdapter.Item#id()
     */
    @Override
    public final long getItemId(int position) {
        // With stable ids on, each item's id() becomes the RecyclerView item id. The data list
        // must then hold that position.
        if (hasStableIds())
            return data.get().get(position).id();
        return super.getItemId(position);
    }

    /**
     * Implementation in {@link RvAdapter} is final and cannot be overridden.
     *
     * @see Class#hashCode()
     */
    @Override
    public final int getItemViewType(int position) {
        // The view type is the item class's hash code, so all items of one class share holders.
        // The class is recorded here because RecyclerView asks for a position's type before
        // creating a holder of that type.
        Class<? extends Item> theClass = data.get().get(position).getClass();
        int hashCode = theClass.hashCode();
        mapOfClasses.put(hashCode, theClass);
        return hashCode;
    }

    /**
     * Implementation in {@link RvAdapter} is final and cannot be overridden.
     *
     * @see #makeViewHolder(ViewGroup, Class)
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This relies on getItemViewType having recorded the type; a type never recorded looks up
        // a null class.
        return makeViewHolder(parent, mapOfClasses.get(viewType));
    }

    /**
     * Implementation in {@link RvAdapter} is final and cannot be overridden.
     *
     * @see #bindViewHolder(RecyclerView.ViewHolder, RvAdapter.Item)
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder(holder, data.get().get(position));
    }

    /**
     * Creates a holder for items of the given class.
     *
     * @see RecyclerView#getContext()
     * @see RecyclerView.ViewHolder#itemView
     */
    protected abstract RecyclerView.ViewHolder makeViewHolder(ViewGroup parent, Class<? extends Item> theClass);

    /**
     * @see #getItemCount()
     * @see #getItemId(int)
     * @see #getItemViewType(int)
     * @see RecyclerView.ViewHolder#itemView
     */
    protected abstract void bindViewHolder(RecyclerView.ViewHolder holder, Item item);

    /**
     * Updates the adapter in any thread
     *
     * @param nValues is NOT the data, but pointer: one different pointer between, updates the adapter's data and notifies the data-set has changed.
     * @see #get_data()
     * @see #getItemCount()
     * @see #getItemId(int)
     * @see #getItemViewType(int)
     */
    protected void setData(List<Item> nValues) {
        // Only a different list reference triggers an update. Changing the current list in place
        // and passing it again sends no notification. Observers are notified on the main thread, so
        // a call from another thread swaps the list there.
        if (this.data.get() != nValues) {
            Runnable update = () -> {
                synchronized (this) {
                    this.data.set(nValues);
                    notifyDataSetChanged();
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) update.run();
            else new Handler(Looper.getMainLooper()).post(update);
        }
    }

    /**
     * By using this method you don't warranty a data-set and adapter synchronization.
     *
     * @see #setData(List)
     */
    protected List<Item> get_data() {
        return this.data.get();
    }

}
