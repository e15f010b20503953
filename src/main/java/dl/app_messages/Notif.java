/*
 * Immutable holder for two int icon values and a PendingIntent, set once in the constructor and
 * read through public final fields.
 */
package dl.app_messages;

import android.app.PendingIntent;

public final class Notif{

    public final int icon;
    public final int launcherIcon;
    public final PendingIntent contentIntent;

    public Notif(int icon, int launcherIcon, PendingIntent contentIntent) {
        this.icon = icon;
        this.launcherIcon = launcherIcon;
        this.contentIntent = contentIntent;
    }

}
