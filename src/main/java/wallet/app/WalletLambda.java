/*
 * Pairs an m3.c_2 action with a Vault.Wallet and, on invoke(), passes both, action first, to one
 * of five functions chosen by kind.
 */
package wallet.app;

import xts.vault.Vault;

public final class WalletLambda implements m3.a_2 {
    public final int kind;
    public final m3.c_2 action;
    public final Vault.Wallet wallet;

    public WalletLambda(m3.c_2 action, Vault.Wallet wallet, int kind) {
        this.kind = kind;
        this.action = action;
        this.wallet = wallet;
    }

    @Override
    public final Object invoke() {
        // Kind 0 goes to AddressBookScreenKt.onWalletPicked, kinds 1 to 3 to pickWallet,
        // selectWallet and confirmWallet on MainActivity, and every other kind to
        // MessagesKt.messagingSettingsRow.
        switch (kind) {
            case 0:
                {
                    Vault.Wallet wallet = this.wallet;
                    return AddressBookScreenKt.onWalletPicked(action, wallet);
                }
            case 1:
                {
                    Vault.Wallet wallet = this.wallet;
                    return MainActivity.pickWallet(action, wallet);
                }
            case 2:
                {
                    Vault.Wallet wallet = this.wallet;
                    return MainActivity.selectWallet(action, wallet);
                }
            case 3:
                {
                    Vault.Wallet wallet = this.wallet;
                    return MainActivity.confirmWallet(action, wallet);
                }
            default:
                return MessagesKt.messagingSettingsRow(action, wallet);
        }
    }
}
