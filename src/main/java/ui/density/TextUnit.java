/*
 * Reads and prints packed text sizes. getType masks bits 32 to 39 into an index into TYPES, and
 * getValue reinterprets the low 32 bits as a float. format combines the two, so a value with type
 * 1 << 32 and the float 14.0 prints as "14.0.sp".
 */
package ui.density;

/** Text size packed into a long: unit type in bits 32-39, float value bits in the low 32 bits. */
public final class TextUnit {
    public static final UnitType[] TYPES;
    public static final long UNSPECIFIED;
    public final long packedValue;

    public TextUnit(long packedValue) {
        this.packedValue = packedValue;
    }

    public boolean equals(Object other) {
        return (other instanceof TextUnit) && this.packedValue == ((TextUnit) other).packedValue;
    }

    public int hashCode() {
        return Long.hashCode(this.packedValue);
    }

    public String toString() {
        return format(this.packedValue);
    }

    public static boolean equalsPacked(long a, long b) {
        return a == b;
    }

    public static String format(long packedValue) {
        long type = getType(packedValue);
        if (UnitType.equalsPacked(type, 0L)) {
            return "Unspecified";
        }
        if (UnitType.equalsPacked(type, 4294967296L)) {
            return getValue(packedValue) + ".sp";
        }
        if (UnitType.equalsPacked(type, 8589934592L)) {
            return getValue(packedValue) + ".em";
        }
        return "Invalid";
    }

    public static long getType(long packedValue) {
        // The mask keeps bits 32 to 39, giving an index from 0 to 255. Any index above 2 overruns
        // the three-entry TYPES array and throws ArrayIndexOutOfBoundsException.
        return TYPES[(int) ((packedValue & 1095216660480L) >>> 32)].packedValue;
    }

    public static float getValue(long packedValue) {
        return Float.intBitsToFloat((int) (packedValue & 4294967295L));
    }

    static {
        // Index order matters because getType uses the shifted type bits as an array index: 0 is
        // unspecified, 1 is sp and 2 is em.
        UnitType[] unitTypeArr = {new UnitType(0L), new UnitType(4294967296L), new UnitType(8589934592L)};
        TYPES = unitTypeArr;
        UNSPECIFIED = E2.f_2.O(0L, Float.NaN);
    }
}
