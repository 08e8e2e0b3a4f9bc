/*
 * Captures eight arguments for one of three HistoryScreenKt functions. When invoke runs, it
 * forwards them followed by the two invoke arguments, cast to s0.m_2 and Integer. Kind 0 calls
 * historyScreenContent, kind 1 calls renderHistory, and any other kind calls showHistoryScreen.
 */
package wallet.app;

import m3.e_2;

import xts.vault.AddressBook;

/** Composable call into HistoryScreenKt chosen by kind. */
public final class HistoryScreenAction implements e_2 {
    public final String nameA;
    public final String nameB;
    public final AddressBook book;
    public final m3.c_2 onSelect;
    public final m3.a_2 actionA;
    public final m3.a_2 actionB;
    public final int sizeA;
    public final int sizeB;
    /**
     * Passed in by the caller; every value other than 0 and 1 goes to showHistoryScreen.
     */
    public final int kind;

    public HistoryScreenAction(String nameA, String nameB, AddressBook book,
                          m3.c_2 onSelect, m3.a_2 actionA, m3.a_2 actionB,
                          int sizeA, int sizeB, int kind) {
        this.kind = kind;
        this.nameA = nameA;
        this.nameB = nameB;
        this.book = book;
        this.onSelect = onSelect;
        this.actionA = actionA;
        this.actionB = actionB;
        this.sizeA = sizeA;
        this.sizeB = sizeB;
    }

    @Override
    public final Object invoke(Object composer, Object obj2) {
        s0.m_2 composer2;
        int scale;
        // The fields are copied to locals before the switch so each branch passes the same eight
        // values in the same order; only the target function differs.
        String str = this.nameA;
        String str2 = this.nameB;
        AddressBook addressBook = this.book;
        m3.c_2 valueAction = this.onSelect;
        m3.a_2 actionCallback = this.actionA;
        m3.a_2 actionCallback2 = this.actionB;
        int sizeA = this.sizeA;
        int sizeB = this.sizeB;
        switch (this.kind) {
            default:
                composer2 = (s0.m_2) composer;
                // The Integer is auto-unboxed into the int local, so a null second argument throws
                // NullPointerException here.
                scale = (Integer) obj2;
                return HistoryScreenKt.showHistoryScreen(str, str2, addressBook, valueAction, actionCallback, actionCallback2, sizeA, sizeB, composer2, scale);
            case 0:
                composer2 = (s0.m_2) composer;
                scale = (Integer) obj2;
                return HistoryScreenKt.historyScreenContent(str, str2, addressBook, valueAction, actionCallback, actionCallback2, sizeA, sizeB, composer2, scale);
            case 1:
                composer2 = (s0.m_2) composer;
                scale = (Integer) obj2;
                return HistoryScreenKt.renderHistory(str, str2, addressBook, valueAction, actionCallback, actionCallback2, sizeA, sizeB, composer2, scale);
        }
    }
}
