/*
 * Shows an array of integers as text rows and reports the tapped number to an ItemClickHandler.
 * makeArray builds an inclusive range to pass in. Item ids are the row positions, and a null array
 * shows nothing.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;

import d.res.Views;

public final class AdapterOfNumbers extends RecyclerView.Adapter<AdapterOfNumbers.NumberViewHolder> {
    private final Context context;
    private final int[] numbers;
    private ItemClickHandler itemClickHandler;

    public AdapterOfNumbers(Context context, int[] numbers) {
        this.context = context;
        this.numbers = numbers;

        setHasStableIds(true);
    }

    /**
     * Returns every integer between the bounds inclusive, in either argument order: makeArray(5,
     * 3) gives [3, 4, 5], and equal bounds give a single element.
     */
    public static int[] makeArray(int from, int to) {
        final int min = Math.min(from, to), max = Math.max(from, to);
        if (min == max) return new int[]{min};

        final int[] result = new int[max - min + 1];
        for (int i = 0, len = result.length; i < len; ++i)
            result[i] = min + i;
        return result;
    }

    @Override
    public int getItemCount() {
        return numbers != null ? numbers.length : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the stable id; the array is set once in the constructor.
        return position;
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NumberViewHolder(LayoutInflater.from(parent.getContext()).inflate(NumberViewHolder.LAYOUT_ID, parent, false));
    }

    @Override
    public void onBindViewHolder(NumberViewHolder vh, int position) {
        final int number = numbers[position];
        vh.textTitle.setText(Integer.toString(number));

        // The number is captured when the row is bound, while the handler is read when the row is
        // tapped.
        vh.itemView.setOnClickListener((v) -> {
            if (itemClickHandler != null)
                itemClickHandler.onClick(number);
        });
    }

    public void setItemClickHandler(ItemClickHandler handler) {
        itemClickHandler = handler;
    }

    public interface ItemClickHandler {
        void onClick(int number);
    }

    protected static final class NumberViewHolder extends RecyclerView.ViewHolder {
        private static final int LAYOUT_ID = R.layout.adapter__of_numbers__list_item__number;
        private final TextView textTitle;

        public NumberViewHolder(View itemView) {
            super(itemView);
            textTitle = Views.findById(itemView, R.id.text__title);
        }
    }
}
