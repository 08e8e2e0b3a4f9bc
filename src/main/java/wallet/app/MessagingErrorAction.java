/*
 * Applies a captured exception to the Messaging.Line passed to invoke. Kind 0 marks it as a
 * send-to failure, kind 1 as a status error, and any other kind as a trust error.
 */
package wallet.app;

/** Line callback carrying the exception of a failed ledger message. */
public final class MessagingErrorAction implements m3.c_2 {
    public final Exception error;
    public final int kind;

    public MessagingErrorAction(Exception error, int kind) {
        this.kind = kind;
        this.error = error;
    }

    @Override
    public final Object invoke(Object line) {
        return switch (this.kind) {
            default -> Messaging.markTrustError(this.error, (Messaging.Line)line);
            case 0 -> Messaging.markSendToFailed(this.error, (Messaging.Line)line);
            case 1 -> Messaging.markStatusError(this.error, (Messaging.Line)line);
        };
    }
}
