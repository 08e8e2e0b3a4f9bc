/*
 * Captures a pool and five state holders and on a no-argument invoke() passes them to one of two
 * max-amount handlers. Kind 0 selects the withdraw handler and any other kind the LP handler; both
 * take the order state1, state2, state3, pool, state4, state5.
 */
package wallet.app;

import xts.tx.Pool;

public final class LiquidityActionLambda implements m3.a_2{
public final Pool pool;
public final s0.X_2 state1, state2, state3, state4, state5;
// Selects which action invoke() forwards to.
public final int kind;
public LiquidityActionLambda(final s0.X_2 state1, final s0.X_2 state2, final s0.X_2 state3, final Pool pool, final s0.X_2 state4, final s0.X_2 state5, final int kind) { this.kind = kind; this.state1 = state1; this.state2 = state2; this.state3 = state3; this.pool = pool; this.state4 = state4; this.state5 = state5; }
@Override
public final Object invoke() {
switch (this.kind) {
case 0:
return wallet.app.LiquidityScreenKt.onWithdrawMaxSelected(this.state1, this.state2, this.state3, this.pool, this.state4, this.state5);
default:
return wallet.app.LiquidityScreenKt.onLpMaxSelected(this.state1, this.state2, this.state3, this.pool, this.state4, this.state5);
}
}
}
