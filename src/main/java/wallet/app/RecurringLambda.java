/*
 * Bundles a vault, a wallet, a count and up to four more captured values, and on invoke(p1, p2)
 * passes them to one of five screen functions chosen by kind. Because book, value, extra and
 * action hold different types per kind, each constructor stores its arguments in the slots that
 * its matching switch case casts back. The general constructor takes the kind from the caller and
 * is the only way to get kinds 0 and 2; the other three fix kind to 3, 1 and 4 themselves.
 */
package wallet.app;

import m3.e_2;

import xts.msg.MessagingPrefs;
import xts.tx.Nfts;
import xts.vault.AddressBook;
import xts.vault.Recurring;
import xts.vault.Vault;

public final class RecurringLambda implements e_2 {
    public final int kind;
    public final Vault vault;
    /**
     * Holds an AddressBook for every kind except 3, where it holds the d0.y_2 scope instead.
     */
    public final Object book;
    public final Vault.Wallet wallet;
    /**
     * Cast back to m3.a_2 in every case except 3, which casts it to m3.c_2.
     */
    public final W2.e_2 action;
    public final int count;
    /**
     * Per kind: an Nfts.Nft (0), an m3.c_2 (1), a String (2), MessagingPrefs (3) or a Recurring
     * (4).
     */
    public final Object value;
    /**
     * Per kind: NftData (0), an m3.c_2 (1, 2 and 3) or a Recurring.Plan (4).
     */
    public final Object extra;

    public RecurringLambda(d0.y_2 scope, Vault vault, MessagingPrefs prefs, Vault.Wallet wallet, m3.c_2 first, m3.c_2 second, int count) {
        // Kind 3 puts the scope into book and the prefs into value, matching the casts in case 3.
        this.kind = 3;
        this.book = scope;
        this.vault = vault;
        this.value = prefs;
        this.wallet = wallet;
        this.extra = first;
        this.action = second;
        this.count = count;
    }

    /**
     * The kind passed here decides the casts in invoke; the stored objects must fit that case or
     * the cast throws ClassCastException, and a kind outside 0 to 3 is handled as case 4.
     */
    public RecurringLambda(Vault vault, AddressBook book, Vault.Wallet wallet, Object value, Object extra, m3.a_2 action, int count, int kind) {
        this.kind = kind;
        this.vault = vault;
        this.book = book;
        this.wallet = wallet;
        this.value = value;
        this.extra = extra;
        this.action = action;
        this.count = count;
    }

    public RecurringLambda(Vault vault, AddressBook book, Vault.Wallet wallet, m3.c_2 valueAction, m3.a_2 action, m3.c_2 extraAction, int count) {
        this.kind = 1;
        this.vault = vault;
        this.book = book;
        this.wallet = wallet;
        this.value = valueAction;
        this.action = action;
        this.extra = extraAction;
        this.count = count;
    }

    public RecurringLambda(Vault vault, Recurring recurring, AddressBook book, Vault.Wallet wallet, Recurring.Plan plan, m3.a_2 action, int count) {
        this.kind = 4;
        this.vault = vault;
        this.value = recurring;
        this.book = book;
        this.wallet = wallet;
        this.extra = plan;
        this.action = action;
        this.count = count;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0:
                {
                    // p2 is unboxed, so a null second argument throws NullPointerException before
                    // the screen function runs.
                    s0.m_2 composer = (s0.m_2) p1;
                    int intValue = (Integer) p2;
                    m3.a_2 action = (m3.a_2) this.action;
                    int count = this.count;
                    return NftScreenKt.renderNftDetail(vault, (AddressBook) book, wallet, (Nfts.Nft) value, (NftData) extra, action, count, composer, intValue);
                }
            case 1:
                {
                    s0.m_2 composer = (s0.m_2) p1;
                    int intValue = (Integer) p2;
                    m3.c_2 extraAction = (m3.c_2) extra;
                    int count = this.count;
                    return MessagesKt.newGroupScreen(vault, (AddressBook) book, wallet, (m3.c_2) value, (m3.a_2) action, extraAction, count, composer, intValue);
                }
            case 2:
                {
                    s0.m_2 composer = (s0.m_2) p1;
                    int intValue = (Integer) p2;
                    m3.a_2 action = (m3.a_2) this.action;
                    int count = this.count;
                    return MessagesKt.membersScreen(vault, (AddressBook) book, wallet, (String) value, (m3.c_2) extra, action, count, composer, intValue);
                }
            case 3:
                {
                    s0.m_2 composer = (s0.m_2) p1;
                    int intValue = (Integer) p2;
                    m3.c_2 action = (m3.c_2) this.action;
                    int count = this.count;
                    return MessagesKt.messagesScreenSettings((d0.y_2) book, vault, (MessagingPrefs) value, wallet, (m3.c_2) extra, action, count, composer, intValue);
                }
            default:
                {
                    s0.m_2 composer = (s0.m_2) p1;
                    int intValue = (Integer) p2;
                    m3.a_2 action = (m3.a_2) this.action;
                    int count = this.count;
                    return RecurringScreenKt.openPlanForm(vault, (Recurring) value, (AddressBook) book, wallet, (Recurring.Plan) extra, action, count, composer, intValue);
                }
        }
    }
}
