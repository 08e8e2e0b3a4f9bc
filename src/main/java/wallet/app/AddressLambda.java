/*
 * Holds two s0.X_2 values, one s0.U_2 value and a kind, and on invoke() hands all three to one of
 * two screen functions chosen by kind.
 */
package wallet.app;

public final class AddressLambda implements m3.a_2 {
    public final int kind;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.U_2 third;

    public AddressLambda(s0.X_2 first, s0.X_2 second, s0.U_2 third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        // Kind 0 goes to clearAndRefresh; every other kind, negatives included, falls to
        // refreshRecurring with the same arguments in the same order.
        switch (kind) {
            case 0:
                {
                    s0.U_2 third = this.third;
                    return AddressBookScreenKt.clearAndRefresh(first, second, third);
                }
            default:
                {
                    s0.U_2 third = this.third;
                    return RecurringScreenKt.refreshRecurring(first, second, third);
                }
        }
    }
}
