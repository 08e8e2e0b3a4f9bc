/*
 * Holds the inputs of two screen functions and on invoke() forwards them with the composer and int
 * call arguments. Each constructor fixes kind: 0 routes to the liquidity screen, 1 to the page
 * function through the default branch. The two constructors take their parameters in different
 * orders but store them in the same fields.
 */
package wallet.app;

import m3.e_2;

import xts.vault.Vault;

public final class LiquidityFormLambda implements e_2{
/**
 * Holds a Vault for kind 0 and an m3.f_2 for kind 1; invoke() casts it accordingly, so it must
 * match the constructor that set kind.
 */
public final Object callback3;
public final String name;
public final m3.a_2 callback;
public final boolean flag;
public final String label;
public final e_2 callback2;
// Selects which screen function invoke() forwards to.
public final int kind;
public final int index, index2;
/**
 * Fixes kind 1, which is served by the default branch.
 */
public LiquidityFormLambda(final String name, final m3.a_2 callback, final boolean flag, final String label, final e_2 callback2, final m3.f_2 callback3, final int index, final int index2) { this.kind = 1; this.name = name; this.callback = callback; this.flag = flag; this.label = label; this.callback2 = callback2; this.callback3 = (Object) callback3; this.index = index; this.index2 = index2; }
public LiquidityFormLambda(final Vault callback3, final String name, final String label, final boolean flag, final m3.a_2 callback, final e_2 callback2, final int index, final int index2) { this.kind = 0; this.callback3 = (Object) callback3; this.name = name; this.label = label; this.flag = flag; this.callback = callback; this.callback2 = callback2; this.index = index; this.index2 = index2; }
@Override
public final Object invoke(Object composer, Object commandCode) { final s0.m_2 comp = (s0.m_2) composer; final int intValue = (int) commandCode;
switch (this.kind) {
case 0:
return wallet.app.LiquidityScreenKt.liquidityScreen((Vault) this.callback3, this.name, this.label, this.flag, this.callback, this.callback2, this.index, this.index2, comp, intValue);
default:
return wallet.app.UiKt.pageCall(this.name, this.callback, this.flag, this.label, this.callback2, (m3.f_2) this.callback3, this.index, this.index2, comp, intValue);
}
}
}
