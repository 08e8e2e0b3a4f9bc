/*
 * Stores the arguments for one of three screen functions and forwards them, with the composer and
 * integer marker given to invoke(). The first constructor takes a caller-chosen kind and a typed
 * Vault, AddressBook and callbacks; it serves memberPickerSheet (kind 0) and memberPickerDialog
 * (kind 1). The second constructor fixes kind 2 and takes the differently typed values that
 * homeScreen expects. Several fields are declared as Object so both constructors can share them,
 * and invoke() casts each one back to the type its target needs.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

import xts.vault.AddressBook;
import xts.vault.Vault;

public final class HomeMessagesAction implements e_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final Vault.Wallet wallet;
    public final List list;
    public final m3.c_2 callback;
    public final W2.e_2 valueLambda;
    /**
     * Holds a Vault for kinds 0 and 1 but an m3.a_2 value for kind 2, so the cast in invoke()
     * depends on the constructor and kind matching.
     */
    public final Object vault;
    public final Object book;
    public final Object extraState;
    public final int index;

    public HomeMessagesAction(
        Vault vault,
        AddressBook book,
        Vault.Wallet wallet,
        m3.c_2 callback,
        List list,
        m3.c_2 valueLambda,
        m3.c_2 extraState,
        int index,
        int kind
    ) {
        // kind must be 0 or 1 for this constructor. Any other value sends invoke() down the
        // homeScreen path, where the stored Vault is cast to m3.a_2 and throws ClassCastException.
        this.kind = kind;
        this.vault = vault;
        this.book = book;
        this.wallet = wallet;
        this.callback = callback;
        this.list = list;
        this.valueLambda = valueLambda;
        this.extraState = extraState;
        this.index = index;
    }

    public HomeMessagesAction(
        Vault.Wallet wallet,
        List list,
        m3.c_2 callback,
        m3.a_2 vault,
        m3.a_2 book,
        m3.a_2 valueLambda,
        E0.q_2 extraState,
        int index
    ) {
        // Fixed at 2 so invoke() reaches homeScreen, the only path that casts vault, book and
        // valueLambda to m3.a_2 and extraState to E0.q_2.
        kind = 2;
        this.wallet = wallet;
        this.list = list;
        this.callback = callback;
        this.vault = vault;
        this.book = book;
        this.valueLambda = valueLambda;
        this.extraState = extraState;
        this.index = index;
    }

    @Override
    public Object invoke(Object composerValue, Object markerValue) {
        s0.m_2 composer = (s0.m_2) composerValue;
        int marker = (Integer) markerValue;

        if (kind == 0) {
            return MessagesKt.memberPickerSheet(
                (Vault) vault,
                (AddressBook) book,
                wallet,
                callback,
                list,
                (m3.c_2) valueLambda,
                (m3.c_2) extraState,
                index,
                composer,
                marker
            );
        }

        if (kind == 1) {
            return MessagesKt.memberPickerDialog(
                (Vault) vault,
                (AddressBook) book,
                wallet,
                callback,
                list,
                (m3.c_2) valueLambda,
                (m3.c_2) extraState,
                index,
                composer,
                marker
            );
        }

        return HomeKt.homeScreen(
            wallet,
            list,
            callback,
            (m3.a_2) vault,
            (m3.a_2) book,
            (m3.a_2) valueLambda,
            (E0.q_2) extraState,
            index,
            composer,
            marker
        );
    }
}
