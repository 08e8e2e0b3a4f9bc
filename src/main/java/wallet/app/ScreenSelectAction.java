/*
 * Passes four captured states plus the single invoke argument to one of six functions chosen by
 * kind. The argument is cast to a String, a Vault.Wallet or an AddressBook.Contact to match the
 * target.
 */
package wallet.app;

import xts.vault.AddressBook;
import xts.vault.Vault;

/** One-argument action over four captured states. */
public final class ScreenSelectAction implements m3.c_2 {
    public final s0.X_2 stateA;
    public final s0.X_2 stateB;
    public final s0.X_2 stateC;
    public final s0.X_2 stateD;
    public final int kind;

    public ScreenSelectAction(s0.X_2 stateA, s0.X_2 stateB, s0.X_2 stateC, s0.X_2 stateD, int kind) {
        this.kind = kind;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 0 to 4 are listed explicitly; every other value, negatives included, calls
        // submitAddToken with the argument cast to String.
        switch (this.kind) {
            case 0:
                return AddressBookScreenKt.handleScanResult(this.stateA, this.stateB, this.stateC, this.stateD, (String)obj);
            case 1:
                // Kinds 1 and 3 expect a Vault.Wallet and kinds 2 and 4 an AddressBook.Contact;
                // passing the other type fails at the cast.
                return DeleteAccountScreenKt.confirmWalletDelete(this.stateA, this.stateB, this.stateC, this.stateD, (Vault.Wallet)obj);
            case 2:
                return DeleteAccountScreenKt.confirmContactDelete(this.stateA, this.stateB, this.stateC, this.stateD, (AddressBook.Contact)obj);
            case 3:
                return RecurringScreenKt.applyWallet(this.stateA, this.stateB, this.stateC, this.stateD, (Vault.Wallet)obj);
            case 4:
                return RecurringScreenKt.applyContact(this.stateA, this.stateB, this.stateC, this.stateD, (AddressBook.Contact)obj);
            default:
                return TokenScreensKt.submitAddToken(this.stateA, this.stateB, this.stateC, this.stateD, (String)obj);
        }
    }
}
