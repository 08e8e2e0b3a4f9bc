/*
 * Captures a wallet, an action and an index and on invoke() casts its two arguments to a composer
 * and an int, then forwards everything to the wallet messages screen for kind 0 or the receive
 * screen recompose function for any other kind.
 */
package wallet.app;

import m3.e_2;

import xts.vault.Vault;

public final class WalletActionLambda implements e_2{
public final int index;
public final Vault.Wallet wallet;
public final m3.a_2 action;
// Selects which screen function invoke() forwards to.
public final int kind;
public WalletActionLambda(final Vault.Wallet wallet, final m3.a_2 action, final int index, final int kind) { this.kind = kind; this.wallet = wallet; this.action = action; this.index = index; }
@Override
public final Object invoke(Object composer, Object commandCode) { final s0.m_2 comp = (s0.m_2) composer; final int intValue = (int) commandCode;
switch (this.kind) {
case 0:
return MessagesKt.walletMessagesScreen(this.wallet, this.action, this.index, comp, intValue);
default:
return MoneyKt.receiveScreenRecompose(this.wallet, this.action, this.index, comp, intValue);
}
}
}
