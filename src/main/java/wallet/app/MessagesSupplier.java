/*
 * A no-argument callback that hands a captured s0.X_2 holder, messaging preferences and a wallet
 * to one of two MessagesKt functions, picked by the mode set at construction.
 */
package wallet.app;

import xts.msg.MessagingPrefs;
import xts.vault.Vault;

public final class MessagesSupplier implements m3.a_2 {
    public final int mode;
    public final s0.X_2 state;
    public final MessagingPrefs prefs;
    public final Vault.Wallet wallet;

    public MessagesSupplier(s0.X_2 state, MessagingPrefs prefs, Vault.Wallet wallet, int mode) {
        this.mode = mode;
        this.state = state;
        this.prefs = prefs;
        this.wallet = wallet;
    }

    @Override
    public final Object invoke() {
        Vault.Wallet wallet = (Vault.Wallet) this.wallet;
        // Mode 0 calls messagingSettingsSave. Any other value calls messagingSettingsHandler with
        // the same three arguments.
        switch (this.mode) {
            case 0:
                return MessagesKt.messagingSettingsSave(this.state, this.prefs, wallet);
            default:
                return MessagesKt.messagingSettingsHandler(this.state, this.prefs, wallet);
        }
    }
}
