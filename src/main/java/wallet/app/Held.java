/*
 * Holds at most one WalletSecret. set wipes the previous secret before replacing it, while
 * setSecret swaps the reference without wiping the old one.
 */
package wallet.app;

import xts.vault.WalletSecret;

public final class Held {

    private WalletSecret secret;

    public Held() {}

    public final void set(WalletSecret secret) {
        WalletSecret old = this.secret;
        if (old != null) {
            old.wipe();
        }
        this.secret = secret;
    }

    public final WalletSecret getSecret() {
        return this.secret;
    }

    public final void setSecret(WalletSecret walletSecret) {
        this.secret = walletSecret;
    }
}
