/*
 * Applies a captured Ledger.Sent to the Messaging.Line passed to invoke: kind 0 marks a trust
 * send, and every other kind calls markSent.
 */
package wallet.app;

import alneza.Ledger;

/** Line callback for a sent ledger message. */
public final class MessagingLineAction implements m3.c_2 {
    public final Ledger.Sent sent;
    public final int kind;

    public MessagingLineAction(Ledger.Sent sent, int kind) {
        this.kind = kind;
        this.sent = sent;
    }

    @Override
    public final Object invoke(Object line) {
        return switch (this.kind) {
            default -> Messaging.markSent(this.sent, (Messaging.Line)line);
            case 0 -> Messaging.markTrustSent(this.sent, (Messaging.Line)line);
        };
    }
}
