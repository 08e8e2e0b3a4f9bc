/*
 * Packs the arguments of one of three screen functions into a single object, so that invoke can
 * replay the call later with a first argument cast to s0.m_2 and a second unboxed as the trailing
 * int. Each constructor stamps a fixed selector (0, 1 or 2) that records which argument types went
 * into the shared Object slots. invoke branches on that selector, casts the slots back and calls
 * AddressBookScreenKt, CreatePoolScreenKt or MessagesKt.
 */
package wallet.app;

import xts.node.PoolAsset;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class ActionBinder
implements m3.e_2 {
    public final int selector;
    public final Vault vault;
    // primary, secondary, tertiary and action hold different types depending on selector
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final W2.e_2 action;
    public final int flags;

    public ActionBinder(Vault vault, AddressBook secondary, String primary, m3.c_2 tertiary, m3.c_2 action, int flags) {
        this.selector = 0;
        this.vault = vault;
        this.secondary = secondary;
        this.primary = primary;
        this.tertiary = tertiary;
        this.action = action;
        this.flags = flags;
    }

    public ActionBinder(Vault vault, String primary, PoolAsset secondary, PoolAsset tertiary, m3.a_2 action, int flags) {
        this.selector = 1;
        this.vault = vault;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.action = action;
        this.flags = flags;
    }

    /**
     * The callback types are swapped here relative to the selector 0 constructor: action holds the
     * m3.a_2 and tertiary the m3.c_2, and the default branch of invoke reads them back in that
     * order.
     */
    public ActionBinder(Vault vault, AddressBook secondary, Vault.Wallet primary, m3.a_2 action, m3.c_2 tertiary, int flags) {
        this.selector = 2;
        this.vault = vault;
        this.secondary = secondary;
        this.primary = primary;
        this.action = action;
        this.tertiary = tertiary;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object input1, Object input2) {
        switch (this.selector) {
            case 0: {
                s0.m_2 composer = (s0.m_2)input1;
                // A null second argument throws NullPointerException on unboxing, and a
                // non-Integer one throws ClassCastException.
                int i = (Integer)input2;
                m3.c_2 valueAction = (m3.c_2)this.action;
                int n = this.flags;
                return AddressBookScreenKt.addressBookScreenRestart(this.vault, (AddressBook)this.secondary, (String)this.primary, (m3.c_2)this.tertiary, valueAction, n, composer, i);
            }
            case 1: {
                s0.m_2 composer = (s0.m_2)input1;
                int i = (Integer)input2;
                m3.a_2 actionCallback = (m3.a_2)this.action;
                int n = this.flags;
                return CreatePoolScreenKt.createPoolScreenRestart(this.vault, (String)this.primary, (PoolAsset)this.secondary, (PoolAsset)this.tertiary, actionCallback, n, composer, i);
            }
        }
        // Selector 2 lands here as the default branch; the constructors only ever set 0, 1 or 2,
        // so no other value reaches it.
        s0.m_2 composer = (s0.m_2)input1;
        int i = (Integer)input2;
        m3.c_2 valueAction = (m3.c_2)this.tertiary;
        int n = this.flags;
        return MessagesKt.walletMessagesRestart(this.vault, (AddressBook)this.secondary, (Vault.Wallet)this.primary, (m3.a_2)this.action, valueAction, n, composer, i);
    }
}
