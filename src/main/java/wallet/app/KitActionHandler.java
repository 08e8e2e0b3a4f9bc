/*
 * Binds a list, two indices and a callback, and on invoke passes them with the cast s0.m_2 and int
 * arguments to KitKt.choiceRow when mode is 0 or to KitKt.choiceChips otherwise.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

public final class KitActionHandler implements e_2 {
    public final int mode;
    public final List list;
    public final int index;
    public final m3.c_2 callback;
    public final int index2;
    /**
     * Mode is the fifth parameter, so (list, 1, cb, 3, 0) gives index 1, index2 3 and mode 0.
     */
    public KitActionHandler(List list, int index, m3.c_2 cb, int index2, int mode) {
        this.mode = mode; this.list = list; this.index = index; this.callback = cb; this.index2 = index2;
    }
    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (mode) {
            case 0: return KitKt.choiceRow(this.list, this.index, this.callback, this.index2, (s0.m_2) p1, (int) p2);
            default: return KitKt.choiceChips(this.list, this.index, this.callback, this.index2, (s0.m_2) p1, (int) p2);
        }
    }
}
