/*
 * Packs three shared values and a kind code into one two-argument callback, so one class serves
 * two result handlers. invoke forwards the stored values, plus the call's arguments, to whichever
 * handler the kind selects.
 */
package wallet.app;

import kotlin.jvm.functions.Function2;

public final class AddWalletAdapter implements Function2 {

    public final int kind;

    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;

    public AddWalletAdapter(
            s0.X_2 first,
            s0.X_2 second,
            s0.X_2 third,
            int kind
    ) {

        this.kind = kind;

        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public Object invoke(Object a, Object b) {

        // Kind 0 reads the arguments as (String, Boolean), and every other kind reads them swapped
        // as (Boolean, String). Callers must pass them in the order their kind expects, or the
        // casts throw ClassCastException.
        return switch (kind) {

            case 0 -> AddWalletKt.onImportResult(
                    first,
                    second,
                    third,
                    (String) a,
                    ((Boolean) b).booleanValue()
            );

            default -> LiquidityScreenKt.onWithdrawResult(
                    first,
                    second,
                    third,
                    (String) b,
                    ((Boolean) a).booleanValue()
            );
        };
    }
}
