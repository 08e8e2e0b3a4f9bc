/*
 * Holds two values and two ints, then on invoke() passes them, with the composer and int it
 * receives, to one of three functions picked by kind. The general constructor takes kind last; the
 * String constructor fixes kind 2, which lands in the default branch.
 */
package wallet.app;

import m3.e_2;

// Restarts one of several composables with two bound values and two ints; kind selects which.
public final class PairBinderDispatcher implements e_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int start;
    public final int end;

    public PairBinderDispatcher(Object obj, Object obj2, int i, int i2, int i3) {
        this.kind = i3;
        this.first = obj;
        this.second = obj2;
        this.start = i;
        this.end = i2;
    }

    /**
     * Stores str in second and str2 in first. The default branch passes second then first, so new
     * PairBinderDispatcher("a", "b", 1, 2) calls guideLinkCall("a", "b", 1, 2, ...).
     */
    public PairBinderDispatcher(String str, String str2, int i, int i2) {
        this.kind = 2;
        this.second = str;
        this.first = str2;
        this.start = i;
        this.end = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any kind other than 0 and 1 reaches guideLinkCall and casts both slots to String.
        switch (this.kind) {
            case 0: {
                s0.m_2 composer = (s0.m_2) obj;
                int intValue = ((Integer) obj2).intValue();
                int i = this.start;
                int i2 = this.end;
                return MessagesKt.messageLine((Messaging.Line) this.first, (String) this.second, i, i2, composer, intValue);
            }
            case 1: {
                s0.m_2 composer = (s0.m_2) obj;
                int intValue = ((Integer) obj2).intValue();
                int i = this.start;
                int i2 = this.end;
                return UiKt.cardCall((E0.q_2) this.first, (m3.f_2) this.second, i, i2, composer, intValue);
            }
            default: {
                s0.m_2 composer = (s0.m_2) obj;
                int intValue = ((Integer) obj2).intValue();
                int i = this.start;
                int i2 = this.end;
                return UiKt.guideLinkCall((String) this.second, (String) this.first, i, i2, composer, intValue);
            }
        }
    }
}
