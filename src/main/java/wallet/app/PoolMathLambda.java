/*
 * Captures a pool, a MathContext and four state holders and acts as a text-input handler: invoke()
 * casts its one argument to a String and passes it last, after the captured values, to a
 * liquidity-screen handler. Kind 0 selects the LP amount handler and any other kind the reserve B
 * handler.
 */
package wallet.app;

import java.math.MathContext;

import xts.tx.Pool;

public final class PoolMathLambda implements m3.c_2{
public final MathContext context;
public final Pool pool;
public final s0.X_2 state1, state2, state3, state4;
// Selects which input handler invoke() forwards to.
public final int kind;
public PoolMathLambda(final Pool pool, final MathContext context, final s0.X_2 state1, final s0.X_2 state2, final s0.X_2 state3, final s0.X_2 state4, final int kind) { this.kind = kind; this.pool = pool; this.context = context; this.state1 = state1; this.state2 = state2; this.state3 = state3; this.state4 = state4; }
@Override
public final Object invoke(Object obj) { final String s = (String) obj;
switch (this.kind) {
case 0:
return wallet.app.LiquidityScreenKt.onLpAmountTyped(this.pool, this.context, this.state1, this.state2, this.state3, this.state4, s);
default:
return wallet.app.LiquidityScreenKt.onReserveBTyped(this.pool, this.context, this.state1, this.state2, this.state3, this.state4, s);
}
}
}
