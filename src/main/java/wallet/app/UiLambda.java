/*
 * Captures a flag, two strings, an m3.c_2 action and a count, and on invoke(p1, p2) forwards them
 * with p1 as s0.m_2 and p2 as int to one of two key-field functions.
 */
package wallet.app;

import m3.e_2;

public final class UiLambda implements e_2 {
    public final int kind;
    public final boolean flag;
    public final String first;
    public final String second;
    public final m3.c_2 action;
    public final int count;

    public UiLambda(boolean flag, String first, String second, m3.c_2 action, int count, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.first = first;
        this.second = second;
        this.action = action;
        this.count = count;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Kind 0 calls walletKeyFieldEntry; any other kind calls walletKeyFieldCall with the same
        // seven arguments in the same order.
        switch (kind) {
            case 0:
                {
                    s0.m_2 composer = (s0.m_2) p1;
                    // Unboxing p2 throws NullPointerException when it is null, and a p1 that is
                    // not s0.m_2 throws ClassCastException.
                    int intValue = (Integer) p2;
                    m3.c_2 action = this.action;
                    int count = this.count;
                    return UiKt.walletKeyFieldEntry(flag, first, second, action, count, composer, intValue);
                }
            default:
                {
                    s0.m_2 composer = (s0.m_2) p1;
                    int intValue = (Integer) p2;
                    m3.c_2 action = this.action;
                    int count = this.count;
                    return UiKt.walletKeyFieldCall(flag, first, second, action, count, composer, intValue);
                }
        }
    }
}
