/*
 * Binds one token and one scope and, when invoked, passes both to the selectToken function of
 * EscrowsScreenKt, MoneyKt or RecurringScreenKt, chosen by kind.
 */
package wallet.app;

import xts.node.Token;

// No-arg action bound to a token; kind selects the target.
public final class TokenSupplierDispatcher implements m3.a_2 {
    public final Token token;
    public final s0.X_2 scope;
    public final int kind;

    public TokenSupplierDispatcher(Token token, s0.X_2 stateHolder, int i) {
        this.token = token;
        this.scope = stateHolder;
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        // Every kind other than 0 and 1, negative ones included, goes to RecurringScreenKt.
        switch (this.kind) {
            case 0:
                return EscrowsScreenKt.selectToken(this.token, this.scope);
            case 1:
                return MoneyKt.selectToken(this.token, this.scope);
            default:
                return RecurringScreenKt.selectToken(this.token, this.scope);
        }
    }
}
