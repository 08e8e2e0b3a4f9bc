/*
 * Captures every input of the conversations screen and on invoke() passes them unchanged, followed
 * by the composer and int call arguments, to that one function. Unlike its sibling classes it has
 * no kind code and a single target; the two call arguments must be a composer and an Integer or
 * the casts throw.
 */
package wallet.app;

import m3.e_2;

import xts.msg.MessagingPrefs;
import xts.vault.Vault;

public final class MessagesLambda implements e_2{
public final Vault.Wallet wallet;
public final MessagingPrefs prefs;
public final m3.c_2 callback1, callback2;
public final m3.a_2 action1, action2, action3, action4, action5;
public final int index, index2;
public MessagesLambda(final Vault.Wallet wallet, final MessagingPrefs prefs, final m3.c_2 callback1, final m3.c_2 callback2, final m3.a_2 action1, final m3.a_2 action2, final m3.a_2 action3, final m3.a_2 action4, final m3.a_2 action5, final int index, final int index2) { this.wallet = wallet; this.prefs = prefs; this.callback1 = callback1; this.callback2 = callback2; this.action1 = action1; this.action2 = action2; this.action3 = action3; this.action4 = action4; this.action5 = action5; this.index = index; this.index2 = index2; }
@Override 
public final Object invoke(final Object composer, final Object commandCode) { final s0.m_2 comp = (s0.m_2) composer; final int intValue = (int) commandCode;
return MessagesKt.conversationsScreen(this.wallet, this.prefs, this.callback1, this.callback2, this.action1, this.action2, this.action3, this.action4, this.action5, this.index, this.index2, comp, intValue);
}
}
