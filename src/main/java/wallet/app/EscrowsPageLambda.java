/*
 * Captures a timestamp, a callback value and an index, and on invoke() forwards them, with the two
 * call arguments cast to a composer and an int, to the escrow date-time row function.
 */
package wallet.app;

import m3.e_2;

public final class EscrowsPageLambda implements e_2{
public final long timestamp;
public final m3.c_2 content;
public final int index;
public EscrowsPageLambda(final int index, final long timestamp, final m3.c_2 content) { this.timestamp = timestamp; this.content = content; this.index = index; }
@Override
public final Object invoke(Object composerArg, Object intArg) { final s0.m_2 composer = (s0.m_2) composerArg;
int commandCode = (int) intArg;
final m3.c_2 valueAction = this.content;
final int index = this.index;
return wallet.app.EscrowsScreenKt.DateTimeRowComposable(this.timestamp, valueAction, index, composer, commandCode);
}
}
