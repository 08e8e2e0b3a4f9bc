/*
 * A no-argument callback that passes one Pool and three s0.X_2 holders, in fixed order, to one of
 * three LiquidityScreenKt handlers chosen by the mode set at construction.
 */
package wallet.app;

import xts.tx.Pool;

public final class LiquidityScreenSupplier implements m3.a_2 {
    public final int mode;
    public final Pool pool;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;

    public LiquidityScreenSupplier(Pool pool, s0.X_2 first, s0.X_2 second, s0.X_2 third, int mode) {
        this.mode = mode;
        this.pool = pool;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        // Mode 0 calls onPoolAction and mode 1 calls selectAssetAndReset. Every other value,
        // including negatives, calls fillBFromBalance.
        switch (this.mode) {
            case 0:
                return LiquidityScreenKt.onPoolAction(this.pool, this.first, this.second, this.third);
            case 1:
                return LiquidityScreenKt.selectAssetAndReset(this.pool, this.first, this.second, this.third);
            default:
                return LiquidityScreenKt.fillBFromBalance(this.pool, this.first, this.second, this.third);
        }
    }
}
