/*
 * Stores four loosely typed values and one s0.X_2 with a kind code, and serves as a two-argument
 * result callback for escrow, deposit and pool handlers. The six-argument constructor takes
 * everything raw, while the two typed constructors fix the kind at 0 or 3 and place their
 * arguments in the matching fields. invoke casts each field back to the type its handler needs.
 */
package wallet.app;

import kotlin.jvm.functions.Function2;

public final class EscrowPoolAdapter implements Function2 {

    public final int kind;

    public final Object first;
    public final Object second;
    public final Object third;
    public final Object token;

    public final s0.X_2 state;

    /**
     * Parameters come in the order first, second, token, third, state, kind, so token is taken
     * before third even though the fields are declared the other way round.
     */
    public EscrowPoolAdapter(
            Object first,
            Object second,
            Object token,
            Object third,
            s0.X_2 state,
            int kind
    ) {

        this.kind = kind;

        this.first = first;
        this.second = second;
        this.token = token;
        this.third = third;

        this.state = state;
    }

    public EscrowPoolAdapter(
            String first,
            String second,
            xts.node.Token token,
            s0.X_2 state,
            s0.X_2 third
    ) {
        // Places the Token in token and the last s0.X_2 in third, which are the types case 0 casts
        // them back to.
        this(
                first,
                second,
                token,
                third,
                state,
                0
        );
    }

    public EscrowPoolAdapter(
            xts.node.PoolAsset asset1,
            xts.node.PoolAsset asset2,
            s0.X_2 state,
            s0.X_2 third,
            s0.X_2 fourth
    ) {
        // The fifth argument goes to token and the fourth to third. The default branch passes
        // third before token, so the handler sees them in the order given here.
        this(
                asset1,
                asset2,
                fourth,
                third,
                state,
                3
        );
    }

    @Override
    public Object invoke(
            Object a,
            Object b
    ) {

        // Cases 0 to 2 read the call arguments as (Boolean, String), and the default reads them as
        // (String, Boolean). Kinds 1 and 2 have no typed constructor and must be built with the
        // six-argument one.
        return switch (kind) {

            case 0 -> EscrowsScreenKt.onEscrowCreated(
                    (String) first,
                    (String) second,
                    (xts.node.Token) token,
                    state,
                    (s0.X_2) third,
                    ((Boolean) a).booleanValue(),
                    (String) b
            );

            case 1 -> EscrowsScreenKt.onEscrowFinished(
                    (xts.tx.Escrows.Escrow) first,
                    (xts.vault.Vault.Wallet) second,
                    (xts.vault.Vault) token,
                    (xts.vault.AddressBook) third,
                    state,
                    ((Boolean) a).booleanValue(),
                    (String) b
            );

            case 2 -> LiquidityScreenKt.onDepositResult(
                    (java.math.BigDecimal) first,
                    (xts.tx.Pool) second,
                    (java.math.BigDecimal) token,
                    (xts.vault.Vault.Wallet) third,
                    state,
                    ((Boolean) a).booleanValue(),
                    (String) b
            );

            default -> PoolsScreenKt.onPoolCreated(
                    (xts.node.PoolAsset) first,
                    (xts.node.PoolAsset) second,
                    state,
                    (s0.X_2) third,
                    (s0.X_2) token,
                    (String) a,
                    ((Boolean) b).booleanValue()
            );
        };
    }
}
