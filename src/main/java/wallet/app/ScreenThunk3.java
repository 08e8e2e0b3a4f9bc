/*
 * Stores a host, five `s0.X_2` values and a wallet. On `invoke` it passes them in one fixed order
 * to either `confirmDeleteAccount` or `showAddTokenForm`. The constructor used decides which
 * target runs.
 */
package wallet.app;

import xts.vault.Vault;

/** No-argument callback for the delete-account or token screen, chosen by mode. */
public final class ScreenThunk3 implements m3.a_2 {
    public final int mode;
    public final y3.A_2 host;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;
    public final s0.X_2 fourth;
    public final s0.X_2 fifth;
    public final Vault.Wallet wallet;

    public ScreenThunk3(y3.A_2 host,
                 s0.X_2 first,
                 s0.X_2 second,
                 s0.X_2 third,
                 s0.X_2 fourth,
                 Vault.Wallet wallet,
                 s0.X_2 fifth) {
        mode = 0;
        this.host = host;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.wallet = wallet;
        this.fifth = fifth;
    }

    /**
     * Takes the wallet second instead of sixth, which is what tells this overload apart from the
     * mode 0 one. `invoke` still passes the stored wallet sixth.
     */
    public ScreenThunk3(y3.A_2 host,
                 Vault.Wallet wallet,
                 s0.X_2 first,
                 s0.X_2 second,
                 s0.X_2 third,
                 s0.X_2 fourth,
                 s0.X_2 fifth) {
        mode = 1;
        this.host = host;
        this.wallet = wallet;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final Object invoke() {
        // Mode is only ever 0 or 1, since each constructor fixes it and the field is final.
        switch (mode) {
            case 0:
                return DeleteAccountScreenKt.confirmDeleteAccount(host, first, second, third, fourth, wallet, fifth);
            default:
                return TokenScreensKt.showAddTokenForm(host, first, second, third, fourth, wallet, fifth);
        }
    }
}
