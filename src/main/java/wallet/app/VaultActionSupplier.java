/*
 * A no-argument callback that passes a captured vault, wallet and m3.c_2 action to one of three
 * MessagesKt functions, selected by the int given at construction.
 */
package wallet.app;

import xts.vault.Vault;

public final class VaultActionSupplier implements m3.a_2 {
    public final int mode;
    public final Vault vault;
    public final Vault.Wallet wallet;
    public final m3.c_2 action;

    public VaultActionSupplier(Vault vault, Vault.Wallet wallet, m3.c_2 action, int i) {
        this.mode = i;
        this.vault = vault;
        this.wallet = wallet;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        // mode picks which messaging handler receives the vault and wallet
        switch (this.mode) {
            case 0:
                return MessagesKt.walletPrimaryAction(this.vault, this.wallet, this.action);
            case 1:
                return MessagesKt.messagingSettingsWallet(this.vault, this.wallet, this.action);
            // Every mode other than 0 and 1, including negatives, lands on walletSecondaryAction.
            default:
                return MessagesKt.walletSecondaryAction(this.vault, this.wallet, this.action);
        }
    }
}
