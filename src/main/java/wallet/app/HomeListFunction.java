/*
 * Wraps a list, a flag and a count so the composition runtime can later invoke the body with a
 * composer and change mask; kind 0 renders the home list content, and kinds 1, 2 and any other
 * value pick one of three secret-grid variants.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

/** Composable content lambda over a list, a flag and a count; kind selects the body. */
public final class HomeListFunction implements e_2 {
    public final int kind;
    public final List items;
    public final boolean flag;
    public final int count;

    public HomeListFunction(boolean flag, int count, int kind, List items) {
        this.kind = kind;
        this.items = items;
        this.flag = flag;
        this.count = count;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (kind) {
            // The constructor takes items last, but every handler expects items first, then flag
            // and count.
            case 0: return HomeKt.homeListContent(items, flag, count, (s0.m_2) composer, (Integer) changed);
            case 1: return UiKt.secretGridShow(items, flag, count, (s0.m_2) composer, (Integer) changed);
            case 2: return UiKt.secretGridDigits(items, flag, count, (s0.m_2) composer, (Integer) changed);
            default: return UiKt.secretGridMasked(items, flag, count, (s0.m_2) composer, (Integer) changed);
        }
    }
}
