package d.fad7;

import androidx.recyclerview.widget.RecyclerView;

public final class Rv {

    /**
     * @return a casted adapter, or null, if the view is null or has no adapter.
     */
    public static <T extends RecyclerView.Adapter> T getAdapter(RecyclerView view) {
        // The cast is unchecked, so a wrong T fails only where the caller assigns the result.
        return view == null ? null : (T) view.getAdapter();
    }

    private Rv() {
    }

}
