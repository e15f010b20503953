/*
 * Shows a subscription prompt whose subscribe and cancel buttons both just dismiss it. On
 * dismissal it reads an Intent from its arguments under EXTRA_ACTIVITY_TO_SHOW_ON_CANCEL, passes
 * it through Intents.fk_internal_redirected_intents, and starts the result if that is non-null.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;

import d.res.intents.Intents;

public class NoAdSubscriptionFragment extends BaseFragment {

    private static final String ID= "027de178-d7cd75a4-36c4d62e-fab64947."+"NoAdSubscriptionFragment";

    /**
     * Argument key whose Intent is launched on every dismissal, not only after cancel.
     */
    public static final String EXTRA_ACTIVITY_TO_SHOW_ON_CANCEL= ID+".ACTIVITY_TO_SHOW_ON_CANCEL";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup frame, Bundle state) {
        // Passing false leaves attaching to the fragment manager, which adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment__no_ad_subscription, frame, /*attachToFrame*/ false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        // Both buttons share one listener that switches on the clicked view's id.
        for(int id : new int[]{R.id.cmd__subscribe, R.id.cmd__cancel}) view.findViewById(id).setOnClickListener(onClickListenerOfCmdViews);
    }

    private final View.OnClickListener onClickListenerOfCmdViews= (__)->{
        switch(__.getId()){
            case R.id.cmd__subscribe:
                dismiss();
            break;
            case R.id.cmd__cancel:
                dismiss();
            break;
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        try{
            // A missing arguments bundle fails here and is caught below, so dismissal never
            // crashes on it.
            final Intent activityToShowOnCancel= Intents.fk_internal_redirected_intents(this.getActivity(), (Intent) this.getArguments().getParcelable(EXTRA_ACTIVITY_TO_SHOW_ON_CANCEL));

            if(activityToShowOnCancel!=null) this.getContext().startActivity(activityToShowOnCancel);
        }catch(Throwable ex){
            // Every failure, including a rejected startActivity, is only logged.
            Log.e("BIBLE::ui1#39-1.1.28",ex.getMessage(),ex);
        }
    }

}
