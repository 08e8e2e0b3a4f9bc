/*
 * Re-runs one of two recurring screen functions with the same seven captured values, adding the
 * incoming `s0.m_2` and int on each call. Mode 0 calls `showRecurringScreen` and any other mode
 * calls `displayRecurringScreen`. Both receive identical arguments in identical order, so the mode
 * is the only difference.
 */
package wallet.app;

import m3.e_2;

import xts.vault.AddressBook;
import xts.vault.Recurring;
import xts.vault.Vault;

/** Restart lambda for the recurring screen content, chosen by mode. */
public final class RecurringScreenLambda implements e_2 {
    public final int mode;
    public final Vault vault;
    public final Recurring recurring;
    public final AddressBook addressBook;
    public final String title;
    public final m3.a_2 supplier;
    public final m3.c_2 callback;
    /**
     * Forwarded unchanged as the seventh argument, just before the composer, in both branches.
     */
    public final int count;

    public RecurringScreenLambda(Vault vault,
                          Recurring recurring,
                          AddressBook addressBook,
                          String title,
                          m3.a_2 supplier,
                          m3.c_2 callback,
                          int count,
                          int mode) {
        this.mode = mode;
        this.vault = vault;
        this.recurring = recurring;
        this.addressBook = addressBook;
        this.title = title;
        this.supplier = supplier;
        this.callback = callback;
        this.count = count;
    }

    @Override
    public final Object invoke(Object o, Object o2) {
        switch (mode) {
            case 0:
                s0.m_2 cmp = (s0.m_2) o;
                // `intValue` throws `NullPointerException` on a null second argument; the other
                // branch unboxes the same way.
                int n = ((Integer) o2).intValue();
                return RecurringScreenKt.showRecurringScreen(vault, recurring, addressBook, title, supplier, callback, count, cmp, n);
            default:
                s0.m_2 c = (s0.m_2) o;
                int m = ((Integer) o2).intValue();
                return RecurringScreenKt.displayRecurringScreen(vault, recurring, addressBook, title, supplier, callback, count, c, m);
        }
    }
}
