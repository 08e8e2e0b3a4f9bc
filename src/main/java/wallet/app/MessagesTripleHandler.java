/*
 * Forwards a three-argument invoke to one of three MessagesKt functions chosen by mode. The first
 * argument is cast to d0.y_2, the second to s0.m_2 and the third is unboxed to int, and each
 * target receives the same vault and two s0.X_2 values.
 */
package wallet.app;

import xts.vault.Vault;

public final class MessagesTripleHandler implements m3.f_2 {
    public final int mode;
    public final Vault vault;
    public final s0.X_2 first;
    public final s0.X_2 second;
    /**
     * Mode is the last constructor parameter; any value other than 0 or 1 selects
     * vaultMessagesActions.
     */
    public MessagesTripleHandler(Vault vault, s0.X_2 first, s0.X_2 second, int mode) { this.mode = mode; this.vault = vault; this.first = first; this.second = second; }
    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        int mode = this.mode;
        d0.y_2 scope = (d0.y_2) p1;
        s0.m_2 composer = (s0.m_2) p2;
        int n = (int) p3;
        switch (mode) {
            case 0: return MessagesKt.vaultMessagesPanel(this.vault, this.first, this.second, scope, composer, n);
            case 1: return MessagesKt.vaultMessagesList(this.vault, this.first, this.second, scope, composer, n);
            default: return MessagesKt.vaultMessagesActions(this.vault, this.first, this.second, scope, composer, n);
        }
    }
}
