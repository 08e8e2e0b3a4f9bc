/*
 * Captures two strings and a count and, on invoke(p1, p2), forwards them with p1 cast to s0.m_2
 * and p2 unboxed to int to one of two QR functions chosen by kind.
 */
package wallet.app;

import m3.e_2;

public final class MoneyLambda implements e_2 {
    public final int kind;
    public final String first;
    public final String second;
    public final int count;

    public MoneyLambda(String first, String second, int count, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.count = count;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int kind = this.kind;
        // Both casts run before the switch, so a wrong p1 type or a null p2 fails with
        // ClassCastException or NullPointerException whatever the kind.
        s0.m_2 composer = (s0.m_2) p1;
        int intValue = (Integer) p2;
        switch (kind) {
            case 0:
                {
                    String second = this.second;
                    int count = this.count;
                    return MoneyKt.qrPlainRecompose(first, second, count, composer, intValue);
                }
            // Any kind other than 0 uses qrWithMarkRecompose with identical arguments.
            default:
                {
                    String second = this.second;
                    int count = this.count;
                    return MoneyKt.qrWithMarkRecompose(first, second, count, composer, intValue);
                }
        }
    }
}
