/*
 * Shows a dialog with a title and a grid of the given numbers, five per row, with only a Cancel
 * button. Tapping a number stores it in the arguments, sends a BUTTON_NEUTRAL message and
 * dismisses. A listener can then read the choice with getNumber.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.adapters.AdapterOfNumbers;

import d.fad7.fragments.RecyclerViewFragment;
import d.res.Views;

public final class FragmentNumberPicker extends RecyclerViewFragment{

    private static final String ID="2eb7d3fa-9eb6423f-e8f80a9d-68ade2cd.FragmentNumberPicker";

    public static final String EXTRA_TITLE=ID+".title";
    public static final String EXTRA_NUMBER_ARRAY=ID+".number_array";
    private static final String EXTRA_NUMBER=ID+".number";

    /**
     * The choice is made by tapping a number, so the only button set is the negative Cancel.
     */
    public static FragmentNumberPicker newDefaultDialog(String title, int[] numbers){
        FragmentNumberPicker fragment=new FragmentNumberPicker();
        Bundle args=fragment.getArguments();
        args.putString(EXTRA_TITLE, title);
        args.putIntArray(EXTRA_NUMBER_ARRAY, numbers);
        fragment.setNegativeButton(R.string.cancel);
        return fragment;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager(){
        // Five columns, so 12 numbers fill three rows holding 5, 5 and 2.
        return new GridLayoutManager(getContext(), 5);
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        Bundle args=getArguments();
        Context context=getContext();
        TextView title=Views.findById(view, R.id.text__title);

        title.setText(args.getString(EXTRA_TITLE));
        AdapterOfNumbers adapter=new AdapterOfNumbers(context, args.getIntArray(EXTRA_NUMBER_ARRAY));
        adapter.setItemClickHandler(number->{
            // Stored before sendMsg, so a receiver handling the neutral message can already read
            // it through getNumber.
            args.putInt(EXTRA_NUMBER, number);
            sendMsg(DialogInterface.BUTTON_NEUTRAL);
            dismiss();
        });
        setAdapter(adapter);
    }

    @Override
    protected int getLayoutResourceId(){
        return R.layout.fragment__number_picker;
    }

    /**
     * Returns null until a number has been tapped, for example after Cancel.
     */
    public Integer getNumber(){
        Bundle args=getArguments();
        return args.containsKey(EXTRA_NUMBER)?args.getInt(EXTRA_NUMBER):null;
    }

}
