/*
 * Defines the two app themes, each with a numeric mode, a name string, its own menu icon and the
 * other theme's menu icon. The chosen theme is stored by constant name in SimpleSettings, and load
 * falls back to DAY on any failure. switchTheme flips between DAY and NIGHT and saves the result,
 * sending a cloud event when NIGHT is saved. switchThemeAndRestart also relaunches SplashActivity
 * as a restart task after a switch.
 */
package app.kit;

import android.content.Context;
import android.util.Log;

import app.App;
import app.R;
import app.activities.SplashActivity;

import d.fad7.ActivityWithFragments;
import d.sp.simplesettings.SimpleSettingsProvider;

public enum Theme {
    DAY(1, R.string.theme__day__name, R.drawable.icon__action__day_mode, R.drawable.icon__action__night_mode),
    NIGHT(2, R.string.theme__night__name, R.drawable.icon__action__night_mode, R.drawable.icon__action__day_mode);

    private static final String ID = "1f70f6d5-fad2899e-84b733b8-9330438f.Theme";

    public final int mode;
    public final int resName;
    public final int resMenuIcon;
    /**
     * Icon of the opposite theme: DAY's resOtherMenuIcon is NIGHT's resMenuIcon, and the reverse.
     */
    public final int resOtherMenuIcon;

    Theme(
            final int mode,
            final int resName,
            final int resMenuIcon,
            final int resOtherMenuIcon
    ) {
        this.mode = mode;
        this.resName = resName;
        this.resMenuIcon = resMenuIcon;
        this.resOtherMenuIcon = resOtherMenuIcon;
    }


    private static final String DB_KEY_THEME = ID + ".theme";


    public static Theme load(final Context _ctx) {
        try {
            // A stored value that is null or not an exact constant name makes valueOf throw, and
            // the catch returns DAY.
            return Theme.valueOf(SimpleSettingsProvider.SimpleSettings.getValue(_ctx, DB_KEY_THEME));
        } catch (Throwable e) {
            Log.e(App.TAG, e.getMessage(), e);
            return DAY;
        }
    }

    private static void save(final Context _ctx, final Theme _data)
    {
        // A null theme saves nothing and sends no event.
        if (_data != null) {
            SimpleSettingsProvider.SimpleSettings.setValue(_ctx, DB_KEY_THEME, _data.name());
            if (_data == NIGHT) {
                // The event is sent only when NIGHT is saved, after the setting has been written.
                CloudEvents.send(_ctx, CloudEvents.Event.USER_CHANGES_TO_NIGHT_MODE);
            }
        }
    }

    public static boolean switchTheme(final Context _ctx)
    {
        // The labeled block lets the default branch skip return true and fall through to return
        // false; DAY and NIGHT both save and then return true.
        switch_theme:
        {
            switch (load(_ctx)) {
                case DAY:
                    save(_ctx, NIGHT);
                    break;
                case NIGHT:
                    save(_ctx, DAY);
                    break;
                default:
                    break switch_theme;
            }
            return true;
        }

        return false;
    }

    public static boolean switchThemeAndRestart(final Context _ctx)
    {
        // When switchTheme reports no change, nothing is restarted and false is returned.
        if (switchTheme(_ctx)) {
            new ActivityWithFragments.IntentBuilder(_ctx, SplashActivity.class)
                    .makeRestartTask()
                    .start();
            return true;
        }

        return false;
    }
}
