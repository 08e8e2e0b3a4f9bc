/*
 * Binds a list, a label string, a callback and an index, and on invoke passes them with the cast
 * s0.m_2 and int arguments. The target is SecretEntryKt.rerunRowsEntry for mode 0, rerunWordsEntry
 * for mode 1, or SwapScreenKt.OpenOrdersRecomposed for any other mode.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

public final class SecretSwapHandler implements e_2 {
    public final int mode;
    public final List list;
    public final String text;
    public final m3.c_2 callback;
    public final int index;
    /**
     * The label parameter is stored in the text field, and mode comes last, after index.
     */
    public SecretSwapHandler(List list, String label, m3.c_2 cb, int index, int mode) {
        this.mode = mode; this.list = list; this.text = label; this.callback = cb; this.index = index;
    }
    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (mode) {
            case 0: return SecretEntryKt.rerunRowsEntry(this.list, this.text, this.callback, this.index, (s0.m_2) p1, (int) p2);
            case 1: return SecretEntryKt.rerunWordsEntry(this.list, this.text, this.callback, this.index, (s0.m_2) p1, (int) p2);
            default: return SwapScreenKt.OpenOrdersRecomposed(this.list, this.text, this.callback, this.index, (s0.m_2) p1, (int) p2);
        }
    }
}
