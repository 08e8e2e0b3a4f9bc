/*
 * Bundles a dozen captured values in shared, loosely typed fields and on invoke() forwards them,
 * plus the three call arguments, to one of four large screen-body functions. Each of the four
 * constructors fixes kind and fills the same fields with different types, so a field's meaning
 * depends on which constructor ran. invoke() casts each field back to the type the matching
 * constructor stored; kinds 0, 1 and 2 have their own branches and kind 3 reaches the default.
 */
package wallet.app;

import W2.e_2;

import android.content.Context;

import java.util.List;

import xts.vault.FileVault;
import xts.vault.Vault;

public final class ExportVaultLambda implements m3.f_2{
/**
 * Shared Object slots reused by every constructor for unrelated values; for example name holds a
 * String for kind 0, a Vault.Wallet for kind 2 and a FileVault for kind 3, so the casts in
 * invoke() must stay in step with the constructors.
 */
public final Object header, extra, period, handler, name, context, list, settings;
public final e_2 callback;
public final s0.X_2 state1, state2, state3;
// Selects which screen body invoke() forwards to.
public final int kind;
/**
 * Sets kind 3, which no case lists, so invoke() takes the default branch and calls the vault-move
 * content function; period and callback both hold m3.a_2 values here.
 */
public ExportVaultLambda(final List list, final List extra, final D3.c_2 header, final FileVault name, final Context context, final d.h_2 handler, final m3.a_2 period, final m3.a_2 callback, final s0.X_2 state1, final s0.X_2 state2, final s0.X_2 state3, final s0.X_2 settings) { this.kind = 3; this.list = list; this.extra = extra; this.header = header; this.name = name; this.context = context; this.handler = handler; this.period = period; this.callback = callback; this.state1 = state1; this.state2 = state2; this.state3 = state3; this.settings = settings; }
/**
 * Sets kind 0; settings receives an s0.U_2 rather than an s0.X_2, and name receives the name2
 * string.
 */
public ExportVaultLambda(final D3.c_2 header, final String extra, final Period period, final m3.c_2 callback, final d.h_2 handler, final String name2, final Context context, final List list, final s0.U_2 settings, final s0.X_2 state1, final s0.X_2 state2, final s0.X_2 state3) { this.kind = 0; this.header = (Object) header; this.extra = (Object) extra; this.period = (Object) period; this.callback = callback; this.handler = (Object) handler; this.name = (Object) name2; this.context = (Object) context; this.list = (Object) list; this.settings = (Object) settings; this.state1 = state1; this.state2 = state2; this.state3 = state3; }
/**
 * Sets kind 2; handler, context, list and settings all hold s0.X_2 values here, and period holds
 * the Vault.
 */
public ExportVaultLambda(final D3.c_2 header, final Vault.Wallet name, final Vault period, final String extra, final s0.X_2 state1, final m3.a_2 callback, final s0.X_2 state2, final s0.X_2 state3, final s0.X_2 handler, final s0.X_2 context, final s0.X_2 list, final s0.X_2 settings) { this.kind = 2; this.header = (Object) header; this.name = (Object) name; this.period = (Object) period; this.extra = (Object) extra; this.state1 = state1; this.callback = callback; this.state2 = state2; this.state3 = state3; this.handler = (Object) handler; this.context = (Object) context; this.list = (Object) list; this.settings = (Object) settings; }
/**
 * Sets kind 1; name holds an androidx.fragment.app.z and period holds an s0.X_2, which the kind 1
 * branch casts back to those types.
 */
public ExportVaultLambda(final m3.c_2 callback, final MainActivity header, final m3.a_2 extra, final androidx.fragment.app.z name, final s0.X_2 state1, final s0.X_2 state2, final s0.X_2 state3, final s0.X_2 period, final m3.c_2 handler, final m3.a_2 context, final m3.c_2 list, final m3.a_2 settings) { this.kind = 1; this.callback = callback; this.header = (Object) header; this.extra = (Object) extra; this.name = (Object) name; this.state1 = state1; this.state2 = state2; this.state3 = state3; this.period = (Object) period; this.handler = (Object) handler; this.context = (Object) context; this.list = (Object) list; this.settings = (Object) settings; }
@Override
public final Object invoke(Object col, Object compArg, Object intArg) {
d0.y_2 scope; s0.m_2 comp; int commandCode;
// Any kind outside 0 to 2 takes the default branch, so kind 3 from the first constructor depends
// on this fall-through; every branch casts the three call arguments the same way.
switch (this.kind) {
case 0:
scope = (d0.y_2) col; comp = (s0.m_2) compArg;
commandCode = (int) intArg;
return wallet.app.ExportScreenKt.exportPageBody((D3.c_2) this.header, (String) this.extra, (Period) this.period, (m3.c_2) this.callback, (d.h_2) this.handler, (String) this.name, (Context) this.context, (List) this.list, (s0.U_2) this.settings, this.state1, this.state2, this.state3, scope, comp, commandCode);
case 1:
scope = (d0.y_2) col; comp = (s0.m_2) compArg;
commandCode = (int) intArg;
return wallet.app.MainActivity.settingsScreenBody((m3.c_2) this.callback, (MainActivity) this.header, (m3.a_2) this.extra, (androidx.fragment.app.z) this.name, this.state1, this.state2, this.state3, (s0.X_2) this.period, (m3.c_2) this.handler, (m3.a_2) this.context, (m3.c_2) this.list, (m3.a_2) this.settings, scope, comp, commandCode);
case 2:
scope = (d0.y_2) col; comp = (s0.m_2) compArg;
commandCode = (int) intArg;
return wallet.app.TokenScreensKt.addTokenContent((D3.c_2) this.header, (Vault.Wallet) this.name, (Vault) this.period, (String) this.extra, this.state1, (m3.a_2) this.callback, this.state2, this.state3, (s0.X_2) this.handler, (s0.X_2) this.context, (s0.X_2) this.list, (s0.X_2) this.settings, scope, comp, commandCode);
default:
scope = (d0.y_2) col; comp = (s0.m_2) compArg;
commandCode = (int) intArg;
return wallet.app.VaultMoveKt.VaultMoveContent((List) this.list, (List) this.extra, (D3.c_2) this.header, (FileVault) this.name, (Context) this.context, (d.h_2) this.handler, (m3.a_2) this.period, (m3.a_2) this.callback, this.state1, this.state2, this.state3, (s0.X_2) this.settings, scope, comp, commandCode);
}
}
}
