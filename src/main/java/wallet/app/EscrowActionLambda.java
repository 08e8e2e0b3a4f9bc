/*
 * Captures a callback value and a boolean and on invoke() passes both to one of two toggle
 * functions: kind 0 picks the escrow one, any other kind the kit one.
 */
package wallet.app;

public final class EscrowActionLambda implements m3.a_2{
public final m3.c_2 content; public final boolean flag;
// Selects which action invoke() forwards to.
public final int kind;
public EscrowActionLambda(final m3.c_2 content, final boolean flag, final int kind) { this.kind = kind; this.content = content; this.flag = flag; }
@Override
public final Object invoke() {
switch (this.kind) {
case 0:
return wallet.app.EscrowsScreenKt.notifyToggle(this.content, this.flag);
default:
return wallet.app.KitKt.applyToggle(this.content, this.flag);
}
}
}
