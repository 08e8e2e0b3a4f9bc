/*
 * Captures a wallet, eleven state holders and three loosely typed slots, then on invoke() unpacks
 * them with the column scope, composer and int arguments into one of two screen sections. Each
 * constructor fixes kind: 0 for the move-out section of the messages screen and 1 for the pools
 * page. The owner, context and callback slots carry different types under each kind, so every
 * branch casts them back to what its constructor stored.
 */
package wallet.app;

import android.content.Context;

import m3.e_2;

import xts.vault.Vault;

public final class ScreenContentLambda implements m3.f_2{
/**
 * Holds the Vault for kind 0 and the m3.c_2 action for kind 1.
 */
public final Object owner;
public final Vault.Wallet wallet;
public final s0.X_2 state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11;
// Selects which screen function invoke() forwards to.
public final int kind;
/**
 * Holds an Android Context for kind 0 but the e_2 value named binary for kind 1; the default
 * branch reads it back under that name.
 */
public final Object context;
/**
 * Holds an m3.a_2 for kind 0 and an s0.X_2 for kind 1.
 */
public final Object callback;
/**
 * Fixes kind 1; action is stored in owner and binary in context, which the default branch casts
 * back to those types.
 */
public ScreenContentLambda(Vault.Wallet wallet, m3.c_2 action, final s0.X_2 state1, final s0.X_2 state2, final s0.X_2 state3, final s0.X_2 state4, final s0.X_2 state5, final s0.X_2 state6, final s0.X_2 state7, final s0.X_2 state8, final s0.X_2 state9, final s0.X_2 state10, final s0.X_2 state11, e_2 binary, s0.X_2 callback) { this.kind = 1; this.wallet = wallet; this.owner = action; this.state1 = state1; this.state2 = state2; this.state3 = state3; this.state4 = state4; this.state5 = state5; this.state6 = state6; this.state7 = state7; this.state8 = state8; this.state9 = state9; this.state10 = state10; this.state11 = state11; this.context = binary; this.callback = callback; }
public ScreenContentLambda(final Vault vault, final Vault.Wallet wallet, final Context context, final m3.a_2 callback, final s0.X_2 state1, final s0.X_2 state2, final s0.X_2 state3, final s0.X_2 state4, final s0.X_2 state5, final s0.X_2 state6, final s0.X_2 state7, final s0.X_2 state8, final s0.X_2 state9, final s0.X_2 state10, final s0.X_2 state11) { this.kind = 0; this.owner = vault; this.wallet = wallet; this.context = context; this.callback = callback; this.state1 = state1; this.state2 = state2; this.state3 = state3; this.state4 = state4; this.state5 = state5; this.state6 = state6; this.state7 = state7; this.state8 = state8; this.state9 = state9; this.state10 = state10; this.state11 = state11; }
@Override
public final Object invoke(Object colArg, Object compArg, Object int1Arg) { int int2Arg;
// Cast before the switch because both branches need the scope and composer as the same types.
final d0.y_2 col = (d0.y_2) colArg; final s0.m_2 comp = (s0.m_2) compArg;
switch (this.kind) {
case 0:
{
// Unboxed through Integer, so a null third argument throws NullPointerException here.
int2Arg = ((Integer) int1Arg).intValue();
Vault vault = (Vault) wallet.app.ScreenContentLambda.this.owner;
Vault.Wallet wallet = (Vault.Wallet) wallet.app.ScreenContentLambda.this.wallet;
Context context = (Context) wallet.app.ScreenContentLambda.this.context;
m3.a_2 callback = (m3.a_2) wallet.app.ScreenContentLambda.this.callback;
s0.X_2 state1 = (s0.X_2) wallet.app.ScreenContentLambda.this.state1;
s0.X_2 state2 = (s0.X_2) wallet.app.ScreenContentLambda.this.state2;
s0.X_2 state3 = (s0.X_2) wallet.app.ScreenContentLambda.this.state3;
s0.X_2 state4 = (s0.X_2) wallet.app.ScreenContentLambda.this.state4;
s0.X_2 state5 = (s0.X_2) wallet.app.ScreenContentLambda.this.state5;
s0.X_2 state6 = (s0.X_2) wallet.app.ScreenContentLambda.this.state6;
s0.X_2 state7 = (s0.X_2) wallet.app.ScreenContentLambda.this.state7;
s0.X_2 state8 = (s0.X_2) wallet.app.ScreenContentLambda.this.state8;
s0.X_2 state9 = (s0.X_2) wallet.app.ScreenContentLambda.this.state9;
s0.X_2 state10 = (s0.X_2) wallet.app.ScreenContentLambda.this.state10;
s0.X_2 state11 = (s0.X_2) wallet.app.ScreenContentLambda.this.state11;
// Captured values go in constructor order, with the scope, composer and int appended last.
return MessagesKt.moveOutSection(vault, wallet, context, callback, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, col, comp, int2Arg);
}
default:
{
int2Arg = ((Integer) int1Arg).intValue();
Vault.Wallet wallet = (Vault.Wallet) wallet.app.ScreenContentLambda.this.wallet;
m3.c_2 action = (m3.c_2) wallet.app.ScreenContentLambda.this.owner;
s0.X_2 state1 = (s0.X_2) wallet.app.ScreenContentLambda.this.state1;
s0.X_2 state2 = (s0.X_2) wallet.app.ScreenContentLambda.this.state2;
s0.X_2 state3 = (s0.X_2) wallet.app.ScreenContentLambda.this.state3;
s0.X_2 state4 = (s0.X_2) wallet.app.ScreenContentLambda.this.state4;
s0.X_2 state5 = (s0.X_2) wallet.app.ScreenContentLambda.this.state5;
s0.X_2 state6 = (s0.X_2) wallet.app.ScreenContentLambda.this.state6;
s0.X_2 state7 = (s0.X_2) wallet.app.ScreenContentLambda.this.state7;
s0.X_2 state8 = (s0.X_2) wallet.app.ScreenContentLambda.this.state8;
s0.X_2 state9 = (s0.X_2) wallet.app.ScreenContentLambda.this.state9;
s0.X_2 state10 = (s0.X_2) wallet.app.ScreenContentLambda.this.state10;
s0.X_2 state11 = (s0.X_2) wallet.app.ScreenContentLambda.this.state11;
// For this kind the context slot holds the e_2 value and callback holds an s0.X_2.
e_2 binary = (e_2) wallet.app.ScreenContentLambda.this.context;
s0.X_2 callback = (s0.X_2) wallet.app.ScreenContentLambda.this.callback;
return PoolsScreenKt.poolsPage(wallet, action, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, binary, callback, col, comp, int2Arg);
}
}
}
}
