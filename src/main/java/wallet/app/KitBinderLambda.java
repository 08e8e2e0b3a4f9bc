/*
 * Holds two flags and two ints and forwards them to KitKt.flagsRow, together with the composer and
 * int received at call time.
 */
package wallet.app;

import m3.e_2;

// Restarts a kit composable with two bound flags and two ints.
public final class KitBinderLambda implements e_2 {
    public final boolean isFirst;
    public final boolean isSecond;
    public final int start;
    public final int end;

    /**
     * The constructor takes the ints first, but flagsRow takes the flags first, so invoke() passes
     * the fields in a different order from the constructor.
     */
    public KitBinderLambda(int i, int i2, boolean z, boolean z2) {
        this.isFirst = z;
        this.isSecond = z2;
        this.start = i;
        this.end = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        s0.m_2 composer = (s0.m_2) obj;
        // A null second argument throws NullPointerException on unboxing, and a non-Integer throws
        // ClassCastException.
        int intValue = ((Integer) obj2).intValue();
        int i = this.start;
        int i2 = this.end;
        return KitKt.flagsRow(this.isFirst, this.isSecond, i, i2, composer, intValue);
    }
}
