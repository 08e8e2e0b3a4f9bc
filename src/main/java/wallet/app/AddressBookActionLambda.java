/*
 * Holds a contact and a setter from construction and, when invoked with no arguments, passes both
 * to one of two address book screen functions picked by kind.
 */
package wallet.app;

import xts.vault.AddressBook;

/** Runs an address book callback for a contact, chosen by kind. */
public final class AddressBookActionLambda implements m3.a_2 {
    public final int kind;
    public final m3.c_2 setter;
    public final AddressBook.Contact primary;

    public AddressBookActionLambda(m3.c_2 setter, AddressBook.Contact primary, int kind) {
        this.kind = kind;
        this.setter = setter;
        this.primary = primary;
    }

    @Override
    public final Object invoke() {
        AddressBook.Contact primary = this.primary;
        // Only kind 0 reaches notifyContactPicked; any other value, not just 1, runs
        // onContactClick.
        switch (kind) {
            case 0:
                return AddressBookScreenKt.notifyContactPicked(setter, primary);
            default:
                return AddressBookScreenKt.onContactClick(setter, primary);
        }
    }
}
