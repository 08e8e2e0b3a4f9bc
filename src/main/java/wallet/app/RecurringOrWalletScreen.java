/*
 * Holds everything a recurring entry card or a messaging payer card needs except the scope, the
 * `s0.m_2` and the trailing `Integer`, which `invoke` receives and appends. The two constructors
 * set the mode and fill the same generic slots with different types. `invoke` casts each slot back
 * according to that mode. Both branches pass the long `number` and the three `s0.X_2` values in
 * the same positions.
 */
package wallet.app;

import java.util.List;

import xts.vault.AddressBook;
import xts.vault.Recurring;
import xts.vault.Vault;

/** Three-argument content lambda for a recurring entry or a messaging payer, chosen by mode. */
public final class RecurringOrWalletScreen implements m3.f_2 {
    public final int mode;
    /**
     * In mode 0 this is the long passed as `initialize`. In mode 1 it is the long `s`, not the
     * String parameter that shares this field's name.
     */
    public final long number;

    public final Object valueA;
    public final Object valueB;
    public final Object valueC;
    public final Object valueD;
    public final Object valueE;
    public final s0.X_2 stateA;
    public final s0.X_2 stateB;
    public final s0.X_2 stateC;

    public RecurringOrWalletScreen(List rs,
                            AddressBook ad,
                            long initialize,
                            Recurring r,
                            m3.c_2 doAction,
                            s0.U_2 finish,
                            s0.X_2 initialState0,
                            s0.X_2 initialState1,
                            s0.X_2 initialState2) {
        mode = 0;
        valueA = rs;
        valueB = ad;
        number = initialize;
        valueC = r;
        valueD = doAction;
        valueE = finish;
        stateA = initialState0;
        stateB = initialState1;
        stateC = initialState2;
    }

    public RecurringOrWalletScreen(String number,
                            Vault.MessagingPayer payer,
                            String t,
                            long s,
                            Vault vault,
                            String addressBook,
                            s0.X_2 afterLoaded,
                            s0.X_2 displayWalletInfo,
                            s0.X_2 makeUseOfCalls) {
        // Slot mapping for mode 1: the String `number` goes to `valueA`, the payer to `valueB`,
        // `t` to `valueC`, the vault to `valueD` and the String `addressBook` to `valueE`. This is
        // the order in which `messagingPayerCard` reads them.
        mode = 1;
        valueA = number;
        valueB = payer;
        valueC = t;
        this.number = s;
        valueD = vault;
        valueE = addressBook;
        stateA = afterLoaded;
        stateB = displayWalletInfo;
        stateC = makeUseOfCalls;
    }

    @Override
    public final Object invoke(Object one, Object two, Object three) {
        int mode = this.mode;
        // The first two arguments are cast before the switch, so a wrong type throws
        // `ClassCastException` whatever the mode.
        d0.y_2 scope = (d0.y_2)one;
        s0.m_2 composer = (s0.m_2)two;
        switch (mode) {
            case 0:
                return RecurringScreenKt.recurringEntryCard((List)valueA, (AddressBook)valueB, number, (Recurring)valueC, (m3.c_2)valueD, (s0.U_2)valueE,
                        this.stateA, this.stateB, this.stateC, scope, composer, (Integer) three);
            default:
                return WalletScreensKt.messagingPayerCard((String)valueA, (Vault.MessagingPayer) valueB, (String)valueC, number, (Vault) valueD, (String)valueE,
                        stateA, stateB, stateC, scope, composer, (Integer) three);
        }
    }
}
