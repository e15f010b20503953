/*
 * Offers ad removal through OK and cancel buttons and works either as a dialog or embedded in an
 * activity. One click listener, attached to both buttons in onViewCreated, sends OK to the host
 * BaseActivity's start_ad_removal_process and then closes the dialog. Cancel either dismisses the
 * dialog or finishes the host activity with RESULT_CANCELED, depending on how and where the
 * fragment is shown.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.R;
import app.activities.AdRemovalActivity;
import app.activities.BaseActivity;

public final class AdRemovalFragment extends BaseFragment
{
    private static final String ID = "AdRemovalFragment";

    /**
     * Shared by both buttons and dispatched on the view id; any other id is ignored.
     */
    private final View.OnClickListener on_click_listener = (view) -> {
        final int control_id = view.getId();
        switch (control_id) {
            case R.id.cmd__ok: {
                FragmentActivity a = this.getActivity();
                // When the host is not a BaseActivity, OK starts nothing and only dismisses the
                // dialog, if it is one.
                if (a instanceof BaseActivity) {
                    ((BaseActivity)a).start_ad_removal_process();
                }
                if (this.getShowsDialog()) {
                    this.dismiss();
                }
            }
            break;
            case R.id.cmd__cancel: {
                if (this.getShowsDialog()) {
                    // As a dialog inside AdRemovalActivity, cancel ends that activity with
                    // RESULT_CANCELED; as a dialog in any other host, it only dismisses itself.
                    if (this.getActivity() instanceof AdRemovalActivity) {
                        this.finishActivity(Activity.RESULT_CANCELED);
                    } else {
                        this.dismiss();
                    }
                } else {
                    // When embedded rather than shown as a dialog, cancel always finishes the host
                    // activity.
                    this.finishActivity(Activity.RESULT_CANCELED);
                }
            }
            break;
        }
    };

    public AdRemovalFragment()
    {
        super();
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final boolean is_dialog = this.getShowsDialog();
        if (is_dialog) {
            // In dialog mode, null is returned unless isUsedForAlertDialog accepts this inflater;
            // the layout is inflated only in that case or when the fragment is embedded.
            if (!this.isUsedForAlertDialog(inflater)) {
                return null;
            }
        }
        return inflater.inflate(R.layout.fragment__ad_removal, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final int[] ids = { R.id.cmd__ok, R.id.cmd__cancel };
        for (int control_id : ids) {
            final View control = view.findViewById(control_id);
            // Both ids must exist in the layout, because findViewById returning null would make
            // this call throw.
            control.setOnClickListener(this.on_click_listener);
        }
    }
}
