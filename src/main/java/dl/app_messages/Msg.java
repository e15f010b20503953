/*
 * An immutable value holding one stored message as read by Jobs.loadUnreadMessages; id is the
 * database row ID, which Jobs also uses as the notification ID and the PendingIntent request code.
 */
package dl.app_messages;

import androidx.annotation.Nullable;

import java.io.Serializable;

public final class Msg implements Serializable {
    /** Database row id */
    public final long id;
    @Nullable public final String strId, title, body;
    @Nullable public final String positiveButton, negativeButton, neutralButton;

    public Msg(long id, @Nullable String strId, @Nullable String title, @Nullable String body,
               @Nullable String positiveButton, @Nullable String negativeButton, @Nullable String neutralButton) {
        this.id = id;
        this.strId = strId;
        this.title = title;
        this.body = body;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.neutralButton = neutralButton;
    }

    /**
     * A fixed serialVersionUID keeps serialized instances readable when the class is recompiled.
     */
    private static final long serialVersionUID = 0;
}
