/*
 * Captures a label, an amount and two ints, so the amount-text composable can be called later as a
 * function of a Composer and an integer slot. The slot is unboxed before the call.
 */
package wallet.app;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

public final class KitLambdaAdapter implements Function2 {
    public final String label;
    public final long amount;
    public final int flags;
    public final int index;

    public KitLambdaAdapter(int flags, int index, long amount, String label) {
        this.label = label;
        this.amount = amount;
        this.flags = flags;
        this.index = index;
    }

    @Override
    public Object invoke(Object composer, Object slot) {
        return KitKt.amountText(label, amount, flags, index, (Composer) composer, ((Integer) slot).intValue());
    }
}
