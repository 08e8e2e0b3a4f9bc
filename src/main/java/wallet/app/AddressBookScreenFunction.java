/*
 * Bundles an address book, two callbacks and two ints so that a later two-argument call can
 * forward them, together with that call's own arguments, to one of two AddressBookScreenKt
 * functions. The fields are fixed at construction, and mode alone picks the target.
 */
package wallet.app;

import m3.e_2;

import xts.vault.AddressBook;

public final class AddressBookScreenFunction implements e_2 {
    public final int mode;
    public final AddressBook book;
    public final m3.a_2 supplier;
    public final m3.c_2 action;
    public final int index;
    public final int count;

    public AddressBookScreenFunction(AddressBook book, m3.a_2 supplier, m3.c_2 action, int index, int count, int mode) {
        this.mode = mode;
        this.book = book;
        this.supplier = supplier;
        this.action = action;
        this.index = index;
        this.count = count;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        s0.m_2 composer2 = (s0.m_2) composer;
        int changed2 = (int) ((Integer) changed);
        int i = this.index;
        int i1 = this.count;
        // Mode 0 calls renderAddressBookScreen. Every other value, not just 1, falls to
        // repaintAddressBook with exactly the same arguments.
        switch (this.mode) {
            case 0:
                return AddressBookScreenKt.renderAddressBookScreen(this.book, this.supplier, this.action, i, i1, composer2, changed2);
            default:
                return AddressBookScreenKt.repaintAddressBook(this.book, this.supplier, this.action, i, i1, composer2, changed2);
        }
    }
}
