/*
 * Captures a PoolAsset and two state holders and, on each no-argument invoke, passes them to
 * selectAssetAndReset when branch is 0, or to fillMaxFromBalance otherwise.
 */
package wallet.app;

import xts.node.PoolAsset;

public final class LiquidityProvider implements m3.a_2 {
    public final int branch;
    public final PoolAsset asset;
    public final s0.X_2 first;
    public final s0.X_2 second;

    public LiquidityProvider(PoolAsset asset, s0.X_2 stateHolder, s0.X_2 stateHolder2, int i) {
        this.branch = i;
        this.asset = asset;
        this.first = stateHolder;
        this.second = stateHolder2;
    }

    @Override // m3.a_2
    public final Object invoke() {
        // Any branch other than 0, negatives included, takes the default path.
        switch (this.branch) {
            case 0:
                return LiquidityScreenKt.selectAssetAndReset(this.asset, this.first, this.second);
            default:
                return LiquidityScreenKt.fillMaxFromBalance(this.asset, this.first, this.second);
        }
    }
}
