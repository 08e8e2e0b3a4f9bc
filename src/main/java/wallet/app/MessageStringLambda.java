/*
 * Captures a text and two state holders; invoke() casts its single argument to a String and passes
 * all four to a member-row handler, kind 0 choosing membersRow and any other kind memberRow.
 */
package wallet.app;

public final class MessageStringLambda implements m3.c_2{
public final String text;
public final s0.X_2 state1, state2;
// Selects which handler invoke() forwards to.
public final int kind;
public MessageStringLambda(final String text, final s0.X_2 state1, final s0.X_2 state2, final int kind) { this.kind = kind; this.text = text; this.state1 = state1; this.state2 = state2; }
@Override
public final Object invoke(Object obj) { final String s = (String) obj;
switch (this.kind) {
case 0:
return wallet.app.MessagesKt.membersRow(this.text, this.state1, this.state2, s);
default:
return wallet.app.MessagesKt.memberRow(this.text, this.state1, this.state2, s);
}
}
}
