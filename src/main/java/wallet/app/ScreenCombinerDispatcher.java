/*
 * Holds the values needed to draw one of three card bodies. On invoke() it passes them, with the
 * three call-time arguments (a d0.y_2 receiver, the composer and an int), to
 * MessagesKt.membersSection, NftScreenKt.offerCard or SignScreensKt.signContent. Each constructor
 * fixes its own kind, so the kind follows from which constructor was used. Several fields are
 * untyped slots whose content changes with kind, and invoke() casts them back per branch.
 */
package wallet.app;

import m3.e_2;

import xts.tx.Nfts;
import xts.vault.AddressBook;
import xts.vault.Vault;

// Card content for one of several screens; kind selects which.
public final class ScreenCombinerDispatcher implements m3.f_2 {
    public final int kind;
    public final String label;
    /**
     * Holds an m3.c_2 for kinds 0 and 2 but a String for kind 1.
     */
    public final Object callback;
    public final Vault vault;
    /**
     * Holds a Messaging.GroupView for kind 0, an Nfts.Offer for kind 1 and an m3.a_2 for kind 2.
     */
    public final Object target;
    public final s0.X_2 state;
    /**
     * Holds an AddressBook for kinds 0 and 1 but an m3.e_2 for kind 2.
     */
    public final Object book;
    /**
     * Holds an s0.X_2 for kinds 0 and 2 but an m3.a_2 for kind 1.
     */
    public final Object extra;
    /**
     * Holds a Vault.Wallet for kinds 0 and 1 but an s0.X_2 for kind 2.
     */
    public final Object wallet;

    public ScreenCombinerDispatcher(String str, m3.c_2 valueAction, Vault vault, m3.a_2 actionCallback, s0.X_2 stateHolder, e_2 binaryFunction, s0.X_2 stateHolder2, s0.X_2 stateHolder3) {
        this.kind = 2;
        this.label = str;
        this.callback = valueAction;
        this.vault = vault;
        this.target = actionCallback;
        this.state = stateHolder;
        this.book = binaryFunction;
        this.extra = stateHolder2;
        this.wallet = stateHolder3;
    }

    public ScreenCombinerDispatcher(Messaging.GroupView groupView, Vault vault, AddressBook addressBook, Vault.Wallet wallet, m3.c_2 valueAction, String str, s0.X_2 stateHolder, s0.X_2 stateHolder2) {
        this.kind = 0;
        this.target = groupView;
        this.vault = vault;
        this.book = addressBook;
        this.wallet = wallet;
        this.callback = valueAction;
        this.label = str;
        this.state = stateHolder;
        this.extra = stateHolder2;
    }

    public ScreenCombinerDispatcher(AddressBook addressBook, Nfts.Offer offer, String str, Vault vault, String str2, Vault.Wallet wallet, s0.X_2 stateHolder, m3.a_2 actionCallback) {
        this.kind = 1;
        this.book = addressBook;
        this.target = offer;
        this.label = str;
        this.vault = vault;
        this.callback = str2;
        this.wallet = wallet;
        this.state = stateHolder;
        this.extra = actionCallback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // kind is final and each constructor fixes it, so only 0, 1 and 2 can occur; 2 is served
        // by the default branch.
        switch (this.kind) {
            case 0: {
                d0.y_2 cardScope = (d0.y_2) obj;
                s0.m_2 composer = (s0.m_2) obj2;
                // A null third argument throws NullPointerException on unboxing, before any card
                // code runs.
                int intValue = ((Integer) obj3).intValue();
                s0.X_2 stateHolder = this.state;
                s0.X_2 stateHolder2 = (s0.X_2) this.extra;
                return MessagesKt.membersSection((Messaging.GroupView) this.target, this.vault, (AddressBook) this.book, (Vault.Wallet) this.wallet, (m3.c_2) this.callback, this.label, stateHolder, stateHolder2, cardScope, composer, intValue);
            }
            case 1: {
                d0.y_2 cardScope = (d0.y_2) obj;
                s0.m_2 composer = (s0.m_2) obj2;
                int intValue = ((Integer) obj3).intValue();
                Vault.Wallet wallet = (Vault.Wallet) this.wallet;
                s0.X_2 stateHolder = this.state;
                m3.a_2 actionCallback = (m3.a_2) this.extra;
                return NftScreenKt.offerCard((AddressBook) this.book, (Nfts.Offer) this.target, this.label, this.vault, (String) this.callback, wallet, stateHolder, actionCallback, cardScope, composer, intValue);
            }
            default: {
                d0.y_2 cardScope = (d0.y_2) obj;
                s0.m_2 composer = (s0.m_2) obj2;
                int intValue = ((Integer) obj3).intValue();
                s0.X_2 stateHolder = (s0.X_2) this.extra;
                s0.X_2 stateHolder2 = (s0.X_2) this.wallet;
                return SignScreensKt.signContent(this.label, (m3.c_2) this.callback, this.vault, (m3.a_2) this.target, this.state, (e_2) this.book, stateHolder, stateHolder2, cardScope, composer, intValue);
            }
        }
    }
}
