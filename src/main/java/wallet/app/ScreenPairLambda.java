/*
 * Captures an index and an m3.f_2 value and on invoke() casts its two arguments to a composer and
 * an int, forwarding all four to the address book list card for kind 0 or to the home screen for
 * any other kind.
 */
package wallet.app;

import m3.e_2;

public final class ScreenPairLambda implements e_2{
public final int index;
public final m3.f_2 callback;
// Selects which screen function invoke() forwards to.
public final int kind;
public ScreenPairLambda(final int index, final int kind, final m3.f_2 callback) { this.kind = kind; this.callback = callback; this.index = index; }
@Override
public final Object invoke(Object obj0, Object obj1) { final s0.m_2 comp = (s0.m_2) obj0; final int intValue = (int) obj1;
switch (this.kind) {
case 0:
return wallet.app.AddressBookScreenKt.renderListCard(this.callback, this.index, comp, intValue);
default:
return wallet.app.HomeKt.renderHome(this.callback, this.index, comp, intValue);
}
}
}
