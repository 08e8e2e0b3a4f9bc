/*
 * Adapts a one-argument callback to fourteen screen handlers, each taking the same three state
 * holders followed by the selected value. The branch set at construction fixes both the handler
 * and the type the argument is cast to, so the caller must pass a SwapAsset for 0, a String for 1,
 * an Integer for 2, 5 and 6, a Vault.Wallet for 3, 10 and 12, an AddressBook.Contact for 4, 11 and
 * the default, a Character for 7, and a PoolAsset for 8 and 9.
 */
package wallet.app;

import xts.node.PoolAsset;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class ScreenSelectionHandler implements m3.c_2 {
    public final int branch;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;

    public ScreenSelectionHandler(s0.X_2 stateHolder, s0.X_2 stateHolder2, s0.X_2 stateHolder3, int i) {
        this.branch = i;
        this.first = stateHolder;
        this.second = stateHolder2;
        this.third = stateHolder3;
    }

    @Override // m3.c_2
    public final Object invoke(Object obj) {
        switch (this.branch) {
            case 0:
                // The cases have no braces, so all locals share one switch scope, and that is why
                // they need distinct names such as index2 and wallet3.
                SwapAsset swapAsset = (SwapAsset) obj;
                return SwapScreenKt.selectAssetClearAmount(this.first, this.second, this.third, swapAsset);
            case 1:
                String it = (String) obj;
                return DeleteAccountScreenKt.onConfirmationTextChanged(this.first, this.second, this.third, it);
            case 2:
                // Unboxing throws NullPointerException on a null argument before the handler runs.
                int index = ((Integer) obj).intValue();
                return EscrowsScreenKt.onSegmentChanged(this.first, this.second, this.third, index);
            case 3:
                Vault.Wallet wallet = (Vault.Wallet) obj;
                return EscrowsScreenKt.applyWallet(this.first, this.second, this.third, wallet);
            case 4:
                AddressBook.Contact contact = (AddressBook.Contact) obj;
                return EscrowsScreenKt.applyContact(this.first, this.second, this.third, contact);
            case 5:
                int index2 = ((Integer) obj).intValue();
                return LiquidityScreenKt.onModeSelected(this.first, this.second, this.third, index2);
            case 6:
                int index3 = ((Integer) obj).intValue();
                return LiquidityScreenKt.onTabSelected(this.first, this.second, this.third, index3);
            case 7:
                // The digit arrives boxed as a Character, so passing an Integer or a String fails
                // the cast.
                char digit = ((Character) obj).charValue();
                return LockScreensKt.appendPasscodeDigit(this.first, this.second, this.third, digit);
            case 8:
                PoolAsset token = (PoolAsset) obj;
                return PoolsScreenKt.onTokenPicked(this.first, this.second, this.third, token);
            case 9:
                PoolAsset token2 = (PoolAsset) obj;
                return PoolsScreenKt.onSecondAssetPicked(this.first, this.second, this.third, token2);
            case 10:
                Vault.Wallet wallet2 = (Vault.Wallet) obj;
                return SendScreenKt.onRecipientWalletPicked(this.first, this.second, this.third, wallet2);
            case 11:
                AddressBook.Contact contact2 = (AddressBook.Contact) obj;
                return SendScreenKt.onRecipientContactPicked(this.first, this.second, this.third, contact2);
            case 12:
                Vault.Wallet wallet3 = (Vault.Wallet) obj;
                return TokenScreensKt.onWalletSelected(this.first, this.second, this.third, wallet3);
            // Covers 13 and any value outside 0 to 12.
            default:
                AddressBook.Contact contact3 = (AddressBook.Contact) obj;
                return TokenScreensKt.selectSendContact(this.first, this.second, this.third, contact3);
        }
    }
}
