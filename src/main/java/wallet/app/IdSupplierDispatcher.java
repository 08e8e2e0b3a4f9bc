/*
 * Binds one long and one scope and, when invoked, hands both to one of three screen setters chosen
 * by kind.
 */
package wallet.app;

// No-arg action bound to a long value; kind selects the target.
public final class IdSupplierDispatcher implements m3.a_2 {
    public final int kind;
    public final long id;
    public final s0.X_2 scope;

    public IdSupplierDispatcher(long j, s0.X_2 stateHolder, int i) {
        this.kind = i;
        this.id = j;
        this.scope = stateHolder;
    }

    @Override
    public final Object invoke() {
        // Only kinds 0 and 1 have their own cases; every other kind, negative ones included,
        // reaches SendScreenKt.setAmountValue.
        switch (this.kind) {
            case 0:
                return EscrowsScreenKt.setAmountFromDrops(this.id, this.scope);
            case 1:
                return PhotoEditorKt.setInkColor(this.id, this.scope);
            default:
                return SendScreenKt.setAmountValue(this.id, this.scope);
        }
    }
}
