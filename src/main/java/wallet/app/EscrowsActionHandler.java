/*
 * Holds the arguments for one of two escrow-creation functions and calls it with a composer and an
 * int supplied at invoke time. When branch is 0 it calls CreateEscrowComposable, and for any other
 * value CreateEscrowWrapper. Both receive the same five captured values in the same order.
 */
package wallet.app;

import m3.e_2;

import xts.vault.AddressBook;
import xts.vault.Vault;

public final class EscrowsActionHandler implements e_2 {
    public final int branch;
    public final Vault vault;
    public final AddressBook addressBook;
    public final String label;
    public final m3.c_2 onResult;
    public final int index;

    /**
     * The parameter resultIndex is stored in index and passed fifth, while i2 selects the branch.
     */
    public EscrowsActionHandler(Vault vault, AddressBook addressBook, String str, m3.c_2 onComplete, int resultIndex, int i2) {
        this.branch = i2;
        this.vault = vault;
        this.addressBook = addressBook;
        this.label = str;
        this.onResult = onComplete;
        this.index = resultIndex;
    }

    @Override // m3.e_2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.branch) {
            case 0:
                {
                    s0.m_2 composer = (s0.m_2) obj;
                    // intValue unboxes the second argument and throws NullPointerException if it
                    // is null.
                    int i = ((Integer) obj2).intValue();
                    return EscrowsScreenKt.CreateEscrowComposable(this.vault, this.addressBook, this.label, this.onResult, this.index, composer, i);
                }
            default:
                {
                    s0.m_2 composer = (s0.m_2) obj;
                    int i = ((Integer) obj2).intValue();
                    return EscrowsScreenKt.CreateEscrowWrapper(this.vault, this.addressBook, this.label, this.onResult, this.index, composer, i);
                }
        }
    }
}
