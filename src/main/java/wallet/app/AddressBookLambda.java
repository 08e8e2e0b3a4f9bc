/*
 * Captures a list and a callback value, and on invoke() passes them with its three arguments to
 * one of four screen functions chosen by kind. Kinds 0 to 2 cast the first argument to a scope
 * object, while any other kind unboxes it as an int.
 */
package wallet.app;

import java.util.List;

public final class AddressBookLambda implements m3.f_2{
public final List list;
public final m3.c_2 content;
// Selects which list function invoke() forwards to.
public final int kind;
public AddressBookLambda(final m3.c_2 content, final List list, final int kind) { this.kind = kind; this.list = list; this.content = content; }
@Override
public final Object invoke(Object col, Object compArg, Object intArg) { int intValue;
final d0.y_2 scope; final s0.m_2 comp;
switch (this.kind) {
case 0:
scope = (d0.y_2) col; comp = (s0.m_2) compArg;
intValue = (int) intArg;
return wallet.app.AddressBookScreenKt.renderContactRows(this.list, this.content, scope, comp, intValue);
case 1:
scope = (d0.y_2) col; comp = (s0.m_2) compArg;
intValue = (int) intArg;
return wallet.app.AddressBookScreenKt.renderWalletList(this.list, this.content, scope, comp, intValue);
case 2:
scope = (d0.y_2) col; comp = (s0.m_2) compArg;
intValue = (int) intArg;
return wallet.app.MainActivity.settingsList(this.list, this.content, scope, comp, intValue);
default:
// Here the first argument is unboxed as an int rather than cast to a scope, so callers must match
// argument types to kind or the casts throw ClassCastException.
intValue = (int) col; comp = (s0.m_2) compArg;
final int intValue1 = (int) intArg;
return wallet.app.PoolsScreenKt.listedPoolRow(list, content, intValue, comp, intValue1);
}
}
}
