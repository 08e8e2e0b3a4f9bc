/*
 * Captures a list, a callback value and an index, and on invoke() casts the two call arguments to
 * a composer and an int and passes everything to a list renderer. Kind 0 renders the contact list;
 * any other kind renders the swap asset list.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

public final class ListSwapLambda implements e_2{
public final List list;
public final m3.c_2 callback;
public final int index;
// Selects which list function invoke() forwards to.
public final int kind;
public ListSwapLambda(final List list, final m3.c_2 callback, final int index, final int kind) { this.kind = kind; this.list = list; this.callback = callback; this.index = index; }
@Override
public final Object invoke(Object composer, Object commandCode) { final s0.m_2 comp = (s0.m_2) composer; final int intValue = (int) commandCode;
switch (this.kind) {
case 0:
return wallet.app.AddressBookScreenKt.renderContactList(this.list, this.callback, this.index, comp, intValue);
default:
return wallet.app.SwapScreenKt.AssetListRecomposed(this.list, this.callback, this.index, comp, intValue);
}
}
}
