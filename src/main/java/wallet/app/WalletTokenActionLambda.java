/*
 * Captures a text and two state holders and on a no-argument invoke() hands them to a text-change
 * handler: kind 0 to the manage-wallet screen's handler, any other kind to the send-amount
 * handler.
 */
package wallet.app;

public final class WalletTokenActionLambda implements m3.a_2{
public final String text;
public final s0.X_2 state1, state2;
// Selects which action invoke() forwards to.
public final int kind;
public WalletTokenActionLambda(final String text, final s0.X_2 state1, final s0.X_2 state2, final int kind) { this.kind = kind; this.text = text; this.state1 = state1; this.state2 = state2; }
@Override
public final Object invoke() {
switch (this.kind) {
case 0:
final s0.X_2 state2 = this.state2;
return WalletScreensKt$ManageWalletScreen$2$23$1.onTextChanged(this.text, this.state1, state2);
default:
return wallet.app.TokenScreensKt.onSendAmountChanged(this.text, this.state1, this.state2);
}
}
}
