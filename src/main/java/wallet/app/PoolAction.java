/*
 * One-argument callback for text typed into a pool amount field: it casts the input to String and
 * passes it, with two state holders and the pool, to onAmountATyped when kind is 0, and to
 * onAmountBTyped otherwise.
 */
package wallet.app;

import xts.tx.Pool;

public final class PoolAction implements callbacks.ValueAction {
    public final state.StateHolder first;
    public final Pool pool;
    public final state.StateHolder second;
    public final int kind;
    public PoolAction(state.StateHolder first, Pool pool, state.StateHolder second, int kind) {
        this.kind = kind;
        this.first = first;
        this.pool = pool;
        this.second = second;
    }
    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0: {
                String it = (String) obj;
                return LiquidityScreenKt.onAmountATyped(first, pool, second, it);
            }
            default: {
                String it = (String) obj;
                return LiquidityScreenKt.onAmountBTyped(first, pool, second, it);
            }
        }
    }
}
