/*
 * Holds two loosely typed values, a flag, a callback and an index. On each two-argument call it
 * forwards them, with that call's arguments, to one of four screen functions chosen by mode. Both
 * constructors fill the same fields and differ only in parameter types and order. The casts in
 * invoke decide which pairing of mode and contents works.
 */
package wallet.app;

import m3.e_2;

import xts.node.Entry;

public final class DialogScreenFunction implements e_2 {
    public final int mode;
    public final Object first;
    public final boolean flag;
    public final m3.a_2 source;
    public final Object second;
    public final int index;

    /**
     * Declares second as m3.a_2, which fits mode 1 and the default branch, where invoke casts
     * second back to that type.
     */
    public DialogScreenFunction(Object first, boolean flag, m3.a_2 source, m3.a_2 second, int index, int mode) {
        this.mode = mode;
        this.first = first;
        this.flag = flag;
        this.source = source;
        this.second = second;
        this.index = index;
    }

    public DialogScreenFunction(String first, Object second, boolean flag, m3.a_2 source, int index, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.flag = flag;
        this.source = source;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        s0.m_2 composer2 = (s0.m_2) composer;
        int changed2 = (int) ((Integer) changed);
        int i = this.index;
        m3.a_2 action = this.source;
        // Types are checked only here. For example, mode 0 with a first that is not a String
        // throws ClassCastException at call time, not at construction. Any mode above 2 reaches
        // deleteChatDialog.
        switch (this.mode) {
            case 0:
                String string = (String) this.first;
                return SwapScreenKt.swapAssetItem(string, (SwapAsset) this.second, this.flag, action, i, composer2, changed2);
            case 1:
                return HistoryScreenKt.entryDetail((Entry) this.first, this.flag, this.source, (m3.a_2) this.second, i, composer2, changed2);
            case 2:
                return HomeKt.homeNavItem((String) this.first, (R0.f_2) this.second, this.flag, action, i, composer2, changed2);
            default:
                return MessagesKt.deleteChatDialog((String) this.first, this.flag, this.source, (m3.a_2) this.second, i, composer2, changed2);
        }
    }
}
