/*
 * Captures a list, a flag and two ints and, when invoked with a composer and change mask, forwards
 * them to the home list section, moving the list from last constructor argument to first handler
 * argument.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

/** Composable content lambda forwarding its captures to the home list section. */
public final class HomeListScreenFunction implements e_2 {
    public final List list;
    public final boolean flag;
    public final int first;
    public final int second;

    public HomeListScreenFunction(boolean flag, int first, int second, List list) {
        this.list = list;
        this.flag = flag;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        return HomeKt.homeListSection(list, flag, first, second,
                (s0.m_2) composer, (Integer) changed);
    }
}
