/*
 * Binds two state holders, a Pool and a PoolAsset to a withdraw handler that takes the incoming
 * string as its last argument. Branch 0 routes the string to onWithdrawLpTyped, and any other
 * value routes it to onSingleWithdrawTyped.
 */
package wallet.app;

import xts.node.PoolAsset;
import xts.tx.Pool;

public final class LiquidityAction implements m3.c_2 {
    public final int branch;
    public final s0.X_2 callbacks;
    /**
     * The field named asset holds the Pool and onDone holds the PoolAsset, and both calls pass
     * them in constructor order.
     */
    public final Pool asset;
    public final PoolAsset onDone;
    public final s0.X_2 pool;

    public LiquidityAction(s0.X_2 s0_state_StateHolder, Pool pool, PoolAsset poolAsset, s0.X_2 s0_state_StateHolder2, int i) {
        this.branch = i;
        this.callbacks = s0_state_StateHolder;
        this.asset = pool;
        this.onDone = poolAsset;
        this.pool = s0_state_StateHolder2;
    }

    @Override
    public final Object invoke(Object obj) {
        // The cast throws ClassCastException if the argument is not a String.
        String it = (String) obj;
        switch(this.branch) {
            case 0:
                return LiquidityScreenKt.onWithdrawLpTyped(this.callbacks, this.asset, this.onDone, this.pool, it);
            default:
                return LiquidityScreenKt.onSingleWithdrawTyped(this.callbacks, this.asset, this.onDone, this.pool, it);
        }
    }
}
