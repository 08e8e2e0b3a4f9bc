/*
 * A no-argument callback that passes one m3.a_2 value and three s0.X_2 holders, in fixed order, to
 * the swap, token or vault-move state handler chosen by the mode set at construction.
 */
package wallet.app;

public final class ScreenSupplierTriple implements m3.a_2 {
    public final int mode;
    public final m3.a_2 source;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;

    public ScreenSupplierTriple(m3.a_2 a_, s0.X_2 x_, s0.X_2 x_1, s0.X_2 x_2, int i) {
        this.mode = i;
        this.source = a_;
        this.first = x_;
        this.second = x_1;
        this.third = x_2;
    }

    @Override
    public final Object invoke() {
        // Mode 0 reaches SwapScreenKt and mode 1 reaches TokenScreensKt. Any other value goes to
        // VaultMoveKt.
        switch (this.mode) {
            case 0:
                return SwapScreenKt.onSwapStateAction(this.source, this.first, this.second, this.third);
            case 1:
                return TokenScreensKt.onTokenStateAction(this.source, this.first, this.second, this.third);
            default:
                return VaultMoveKt.onVaultMoveStateAction(this.source, this.first, this.second, this.third);
        }
    }
}
