/*
 * Carries a vault, messaging preferences, an address book, a wallet, a callback and an int code.
 * On each two-argument invoke it passes all six, plus the cast s0.m_2 and unboxed int, to
 * MessagesKt.messagesScreenAlt for mode 0 or to MessagesKt.messagesScreen for any other mode.
 */
package wallet.app;

import m3.e_2;

import xts.msg.MessagingPrefs;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class MessagesBinder implements e_2 {
    public final int mode;
    public final Vault vault;
    public final MessagingPrefs prefs;
    public final AddressBook book;
    public final Vault.Wallet wallet;
    public final m3.c_2 cb;


    /**
     * Code and mode are the last two parameters, in that order, so (v, p, b, w, cb, 5, 0) stores
     * code 5 and mode 0. Swapping them changes which screen function runs.
     */
    public MessagesBinder(Vault vault, MessagingPrefs prefs, AddressBook book,
                   Vault.Wallet wallet, m3.c_2 cb, int code, int mode) {
        this.mode = mode;
        this.vault = vault;
        this.prefs = prefs;
        this.book = book;
        this.wallet = wallet;
        this.cb = cb;
        this.code = code;
    }

    /**
     * Although it is declared after the constructor, this final field is assigned in it, as Java
     * requires for every blank final instance field.
     */
    public final int code;

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.mode) {
            case 0:
                s0.m_2 c = (s0.m_2) p1;
                int changed = (int) p2;
                m3.c_2 cb = this.cb;
                int code = this.code;
                return MessagesKt.messagesScreenAlt(this.vault, prefs, book, wallet, cb, code, c, changed);
            default:
                s0.m_2 c2 = (s0.m_2) p1;
                int changed2 = (int) p2;
                m3.c_2 cb2 = this.cb;
                int code2 = this.code;
                return MessagesKt.messagesScreen(this.vault, prefs, book, wallet, cb2, code2, c2, changed2);
        }
    }
}
