/*
 * Binds three states so that a no-argument callback can later run one of five screen actions.
 */
package wallet.app;

/** No-argument callback over three captured states; kind selects the screen action it runs. */
public final class WalletActionThunk implements m3.a_2 {
    public final int kind;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;

    public WalletActionThunk(s0.X_2 first, s0.X_2 second, s0.X_2 third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 3 each pick one action on the add-wallet, escrows, vault-move or wallet
        // screens; any other kind, including a negative one, finishes the wallet action. All five
        // actions receive the three states in constructor order.
        switch (kind) {
            case 0: return AddWalletKt.resetScan(first, second, third);
            case 1: return EscrowsScreenKt.resetCancelState(first, second, third);
            case 2: return VaultMoveKt.startWifiReceive(first, second, third);
            case 3: return WalletScreensKt.runWalletAction(first, second, third);
            default: return WalletScreensKt.finishWalletAction(first, second, third);
        }
    }
}
