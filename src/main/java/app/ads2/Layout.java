/*
 * Pairs a layout resource ID with an AdUnitId. Two instances are equal when both parts are equal,
 * and Objects.equals lets a null adUnitId compare equal to another null.
 */
package app.ads2;

import java.io.Serializable;
import java.util.Objects;

public final class Layout implements Serializable {
    private static final long serialVersionUID = 0L;

    private static final String ID = "d6d5511e-f3ee796d-bc2bfa79-1b2b6330";

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof Layout) &&
                (resId == ((Layout) obj).resId) &&
                Objects.equals(adUnitId, ((Layout) obj).adUnitId));
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, plus a constant, which keeps the two consistent.
        return Objects.hash(ID, resId, adUnitId);
    }

    public final int resId;
    public final AdUnitId adUnitId;

    public Layout(int resId, AdUnitId adUnitId) {
        this.resId = resId;
        this.adUnitId = adUnitId;
    }
}
