/*
 * Holds a callback and a text. When invoked, it passes them, text first, to one of two token
 * screen functions picked by kind.
 */
package wallet.app;

/** Runs a token screen callback with the captured text, chosen by kind. */
public final class TokenAction implements m3.a_2 {
    public final m3.e_2 primary;
    public final String secondary;
    public final int kind;

    public TokenAction(m3.e_2 primary, String secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 calls emitDisabledFlag; any other value calls onTokenAction.
        switch (kind) {
            case 0:
                return TokenScreensKt.emitDisabledFlag(secondary, primary);
            default:
                return TokenScreensKt.onTokenAction(secondary, primary);
        }
    }
}
