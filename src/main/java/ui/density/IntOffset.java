/*
 * Treats an int pair packed into one long as a value, and adds and subtracts such pairs component
 * by component without unpacking them into objects.
 */
package ui.density;

import B.t_2;

/** Integer offset packed into a long: x in the high 32 bits, y in the low 32 bits. */
public final class IntOffset {
    public final long packedValue;

    public IntOffset(long packedValue) {
        this.packedValue = packedValue;
    }

    public boolean equals(Object other) {
        return (other instanceof IntOffset) && this.packedValue == ((IntOffset) other).packedValue;
    }

    public int hashCode() {
        return Long.hashCode(this.packedValue);
    }

    public String toString() {
        return format(this.packedValue);
    }

    /**
     * Plain long comparison, since equal pairs always pack to equal longs.
     */
    public static boolean equalsPacked(long left, long right) {
        return left == right;
    }

    public static long plus(long current, long other) {
        int currentX = (int) (current >> 32);
        long lowMask = 0xFFFFFFFFL;
        // The x parts are added as ints, so overflow wraps within 32 bits before shifting back up.
        long longValue = ((long) (currentX + ((int) (other >> 32)))) << 32;
        // The mask stops a negative y from sign-extending into x. For example, (1, -1) plus (2, 3)
        // gives x 3 and y 2, and without the mask y -5 would set all of x's bits.
        return ((((int) (current & 0xFFFFFFFFL)) + ((int) (other & 0xFFFFFFFFL))) & lowMask) | longValue;
    }

    public static long minus(long current, long other) {
        int currentX = (int) (current >> 32);
        long lowMask = 0xFFFFFFFFL;
        long longValue = ((long) (currentX - ((int) (other >> 32)))) << 32;
        // Same scheme as plus: each component is subtracted as an int, and y is masked before
        // being combined.
        return ((((int) (current & 0xFFFFFFFFL)) - ((int) (other & 0xFFFFFFFFL))) & lowMask) | longValue;
    }

    public static String format(long packedValue) {
        StringBuilder s = new StringBuilder("(");
        s.append((int) (packedValue >> 32));
        s.append(", ");
        return t_2.n(s, (int) (packedValue & 0xFFFFFFFFL), ')');
    }
}
