/*
 * A no-argument callback that forwards a captured long, an s0.X_2 holder, messaging preferences
 * and a wallet to MessagesKt.messagingSettingsToggle. It has no mode, so that is its only target.
 */
package wallet.app;

import xts.msg.MessagingPrefs;
import xts.vault.Vault;

public final class MessagesActionSupplier implements m3.a_2 {
    public final long time;
    public final s0.X_2 state;
    public final MessagingPrefs prefs;
    public final Vault.Wallet wallet;

    public MessagesActionSupplier(long time, s0.X_2 state, MessagingPrefs prefs, Vault.Wallet wallet) {
        this.time = time;
        this.state = state;
        this.prefs = prefs;
        this.wallet = wallet;
    }

    @Override
    public final Object invoke() {
        return MessagesKt.messagingSettingsToggle(this.time, this.state, this.prefs, (Vault.Wallet) this.wallet);
    }
}
