package d.res.intents;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.StringRes;

/**
 * Builds an Intent for an activity. It wraps the given Intent itself, not a copy, so changes go
 * to the caller's Intent.
 */
public class ActivityBuilder {
    private static final String CLASSNAME         = ActivityBuilder.class.getName();
    /**
     * A style resource id, set as the activity's theme.
     */
    public static final  String EXTRA_THEME       = CLASSNAME + ".THEME";
    /**
     * An Integer ArrayList of style resource ids, applied over the theme in order.
     */
    public static final  String EXTRA_STYLES      = CLASSNAME + ".STYLES";
    /**
     * An Integer ArrayList of theme attributes, each pointing to a style applied over the theme.
     */
    public static final  String EXTRA_ATTR_STYLES = CLASSNAME + ".ATTR_STYLES";
    /**
     * A string resource id (Integer) or a CharSequence.
     */
    public static final  String EXTRA_TITLE       = CLASSNAME + ".TITLE";

    protected final Context context;
    private final   Intent  intent;

    public ActivityBuilder(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public Intent build() {
        return intent;
    }

    /**
     * The activity starts a new task, clearing the one the app had.
     */
    public <T extends ActivityBuilder> T makeRestartTask() {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return (T) this;
    }

    public <T extends ActivityBuilder> T setTitle(@StringRes int title) {
        intent.putExtra(EXTRA_TITLE, title);
        return (T) this;
    }

    public <T extends ActivityBuilder> T setTitle(CharSequence title) {
        intent.putExtra(EXTRA_TITLE, title);
        return (T) this;
    }

    /**
     * From a context that is no activity, the intent is started in a new task.
     */
    public void start() {
        Intent intent = build();
        if (!(context instanceof Activity))
            intent = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public PendingIntent buildPendingIntent(int requestCode, int flags, Bundle options) {
        return buildActivityPendingIntent(requestCode, flags, options);
    }

    public PendingIntent buildPendingIntent(int requestCode, int flags) {
        return buildPendingIntent(requestCode, flags, null);
    }

    protected PendingIntent buildActivityPendingIntent(int requestCode, int flags, Bundle options) {
        return PendingIntent.getActivity(context, requestCode, build(), flags, options);
    }
}
