/*
 * Captures a label, a Load, a callback and an index, then on a two-argument invoke forwards them
 * unchanged, with the cast s0.m_2 and unboxed int arguments appended, to HomeKt.loadRow for mode 0
 * or HomeKt.loadCard for any other mode.
 */
package wallet.app;

import m3.e_2;

public final class HomeActionHandler implements e_2 {
    public final String label;
    public final Load load;
    public final m3.a_2 callback;
    public final int index;
    public final int mode;

    /**
     * The parameter order differs from the field order: mode comes last, so new
     * HomeActionHandler(l, d, cb, 2, 0) stores index 2 and mode 0.
     */
    public HomeActionHandler(String label, Load load, m3.a_2 callback, int index, int mode) {
        this.mode = mode;
        this.label = label;
        this.load = load;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.mode) {
            case 0:
                s0.m_2 c1 = (s0.m_2) first;
                int tx = (int) second;
                m3.a_2 callback = this.callback;
                int index = this.index;
                return HomeKt.loadRow(this.label, this.load, callback, index, c1, tx);
            // Both branches pass the same values in the same order; only the target function
            // differs.
            default:
                s0.m_2 p1 = (s0.m_2) first;
                int p2 = (int) second;
                m3.a_2 p4 = this.callback;
                int i = this.index;
                return HomeKt.loadCard(this.label, this.load, p4, i, p1, p2);
        }
    }
}
