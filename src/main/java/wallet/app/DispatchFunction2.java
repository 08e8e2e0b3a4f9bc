/*
 * Binds a label and an index to one of seven two-argument targets. `invoke` adds the incoming
 * `s0.m_2` and `Integer` after the bound pair.
 */
package wallet.app;

import m3.e_2;

/** Restart lambda taking a label and an index; kind selects the target. */
public final class DispatchFunction2 implements e_2 {
    /**
     * Values 0 to 5 pick their own target. 6 and above, or any negative value, reach `problemAt`.
     */
    public final int kind;
    public final String label;
    public final int index;

    public DispatchFunction2(String label, int index, int kind) {
        this.kind = kind;
        this.label = label;
        this.index = index;
    }

    @Override
    public final Object invoke(Object o, Object o2) {
        // Every branch uses the same argument order, so only the target differs. A second argument
        // that is not an `Integer` throws `ClassCastException` before any call.
        switch (kind) {
            case 0:
                return AddWalletKt.strengthBarEntry(label, index, (s0.m_2) o, (Integer) o2);
            case 1:
                return ChainKt.recomposeBalanceLine(label, index, (s0.m_2) o, (Integer) o2);
            case 2:
                return KitKt.labelRecompose(label, index, (s0.m_2) o, (Integer) o2);
            case 3:
                return KitKt.textRecompose(label, index, (s0.m_2) o, (Integer) o2);
            case 4:
                return MoneyKt.addressCardRecompose(label, index, (s0.m_2) o, (Integer) o2);
            case 5:
                return UiKt.busyCall(label, index, (s0.m_2) o, (Integer) o2);
            default:
                return UiKt.problemAt(label, index, (s0.m_2) o, (Integer) o2);
        }
    }
}
