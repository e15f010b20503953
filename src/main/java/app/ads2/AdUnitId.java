/*
 * Holds an ad unit ID given either as a string or as a string resource, with value equality over
 * both parts.
 */
package app.ads2;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

public final class AdUnitId implements Serializable {
    private static final long serialVersionUID = 0L;

    private static final String ID = "41150c21-06574459-d07c3b2e-a3c78459";

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof AdUnitId) &&
                Objects.equals(id, ((AdUnitId) obj).id) &&
                (resId == ((AdUnitId) obj).resId));
    }

    @Override
    public int hashCode() {
        // The constant ID is mixed into every hash, so equal objects still get equal hashes.
        return Objects.hash(ID, id, resId);
    }


    /**
     * A null or empty id falls back to the resource: new AdUnitId("  ", r) trims to "" and reads
     * string r. A null adUnitId returns null.
     */
    public static String getId(Context context, AdUnitId adUnitId) {
        if (adUnitId == null)
            return null;
        return TextUtils.isEmpty(adUnitId.id) ?
                context.getString(adUnitId.resId) : adUnitId.id;
    }


    public final String id;
    public final int resId;

    public AdUnitId(String id, int resId) {
        this.id = (id == null) ? null : id.trim();
        this.resId = resId;
    }
}
