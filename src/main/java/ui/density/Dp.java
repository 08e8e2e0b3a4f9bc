/*
 * Wraps one float dp value, with equality, hashing and ordering all based on Float.compare. A NaN
 * value prints as unspecified.
 */
package ui.density;

/** Density-independent pixel value. */
public final class Dp implements Comparable {
    public final float value;

    public Dp(float value) {
        this.value = value;
    }

    public boolean equals(Object other) {
        return (other instanceof Dp) && Float.compare(this.value, ((Dp) other).value) == 0;
    }

    public int hashCode() {
        return Float.hashCode(this.value);
    }

    public String toString() {
        return format(this.value);
    }

    /**
     * Returns equality, not an ordering, so compare(NaN, NaN) is true.
     */
    public static boolean compare(float lhsRawDp, float rhsRawDp) {
        return Float.compare(lhsRawDp, rhsRawDp) == 0;
    }

    public static String format(float raw) {
        // 16f prints as "16.0.dp".
        return Float.isNaN(raw) ? "Dp.Unspecified" : raw + ".dp";
    }

    public int compareTo(Object other) {
        // Any argument that is not a Dp throws ClassCastException.
        return Float.compare(this.value, ((Dp) other).value);
    }
}
