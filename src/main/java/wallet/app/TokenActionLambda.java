/*
 * Captures a vault, a name, an action and an index and on invoke() forwards them, with its two
 * arguments cast to a composer and an int, to one of four screen functions. Kinds 0 and 1 pick the
 * add-token and cleanup screens, kind 2 the worth screen entry, and any other kind the worth
 * screen recompose function.
 */
package wallet.app;

import m3.e_2;

import xts.vault.Vault;

public final class TokenActionLambda implements e_2{
public final int index;
public final Vault vault;
public final String name;
public final m3.a_2 action;
// Selects which screen function invoke() forwards to.
public final int kind;
public TokenActionLambda(final Vault vault, final String name, final m3.a_2 action, final int index, final int kind) { this.kind = kind; this.vault = vault; this.name = name; this.action = action; this.index = index; }
@Override
public final Object invoke(Object composer, Object commandCode) { final s0.m_2 comp; final int intValue;
// Each branch repeats the same casts, so a wrong argument type fails only when invoke() runs.
switch (this.kind) {
case 0:
comp = (s0.m_2) composer; intValue = (int) commandCode;
return wallet.app.TokenScreensKt.showAddTokenScreen(this.vault, this.name, this.action, this.index, comp, intValue);
case 1:
comp = (s0.m_2) composer; intValue = (int) commandCode;
return wallet.app.TokenScreensKt.showCleanupScreen(this.vault, this.name, this.action, this.index, comp, intValue);
case 2:
comp = (s0.m_2) composer; intValue = (int) commandCode;
return wallet.app.WorthScreenKt.worthScreenEntry(this.vault, this.name, this.action, this.index, comp, intValue);
default:
comp = (s0.m_2) composer; intValue = (int) commandCode;
return wallet.app.WorthScreenKt.worthScreenRecompose(this.vault, this.name, this.action, this.index, comp, intValue);
}
}
}
