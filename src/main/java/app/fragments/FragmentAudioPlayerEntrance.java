/*
 * One-time entry prompt for the audio player, with OK and cancel buttons. OK records a shown flag
 * in simple settings, opens AudioPlayerActivity and finishes the host with RESULT_OK. Cancel only
 * finishes the host with RESULT_CANCELED and does not record the flag. is_shown lets other code
 * check the flag, which defaults to false.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.activities.AudioPlayerActivity;

import d.sp.simplesettings.SimpleSettingsProvider;

public final class FragmentAudioPlayerEntrance extends BaseFragment
{
    private static final String ID = "FragmentAudioPlayerEntrance";

    /**
     * Settings key derived from ID, holding whether the player was entered through OK.
     */
    private static final String SETTING_KEY_SHOWN = ID + ".SETTING_KEY_SHOWN";

    public FragmentAudioPlayerEntrance()
    {
        super();
    }

    /**
     * Only the OK handler calls this, and always with true.
     */
    private static void set_shown(Context context, boolean value) {
        SimpleSettingsProvider.SimpleSettings.setValue(context, SETTING_KEY_SHOWN, value);
    }

    public static boolean is_shown(Context context) {
        // Returns false when the key has never been written, which includes every case where the
        // user only cancelled.
        return SimpleSettingsProvider.SimpleSettings.getBoolean(context, SETTING_KEY_SHOWN, false);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final boolean is_dialog = this.getShowsDialog();
        if (is_dialog) {
            // In dialog mode, null is returned unless isUsedForAlertDialog accepts this inflater.
            if (!this.isUsedForAlertDialog(inflater)) {
                return null;
            }
        }
        return inflater.inflate(R.layout.fragment__audio_player_entrance, container, false);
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

    private final View.OnClickListener on_click_listener = (view) -> {
        final int control_id = view.getId();
        switch (control_id) {
            case R.id.cmd__ok: {
                final Context context = this.getContext();
                // The flag is saved before the player starts, so it is already recorded when the
                // host finishes on the next line.
                set_shown(context, true);
                this.startActivity(new Intent(context, AudioPlayerActivity.class));
                this.finishActivity(Activity.RESULT_OK);
            }
            break;
            case R.id.cmd__cancel: {
                // Cancel leaves the flag unset, so is_shown stays false and the prompt can be
                // offered again.
                this.finishActivity(Activity.RESULT_CANCELED);
            }
            break;
        }
    };
}
