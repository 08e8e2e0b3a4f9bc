/*
 * Captures ten values and, on invoke(), passes all of them unchanged to
 * TokenScreensKt.signWithConfirmation; there is no kind and no branching.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

import xts.vault.Vault;

public final class TokenScreenLambda implements m3.a_2 {
    public final s0.X_2 onFirst;
    public final boolean flag;
    public final List items;
    public final e_2 handler;
    public final m3.c_2 onSecond;
    public final m3.c_2 onThird;
    public final s0.X_2 state;
    public final Vault vault;
    public final String title;
    public final s0.X_2 onFifth;

    /**
     * Parameters are stored field-for-field in the order they arrive, and invoke passes them back
     * in that same order, so reordering either side changes which value reaches which parameter of
     * signWithConfirmation.
     */
    public TokenScreenLambda(s0.X_2 onFirst, boolean flag, List items, e_2 handler, m3.c_2 onSecond, m3.c_2 onThird, s0.X_2 state, Vault vault, String title, s0.X_2 onFifth) {
        this.onFirst = onFirst;
        this.flag = flag;
        this.items = items;
        this.handler = handler;
        this.onSecond = onSecond;
        this.onThird = onThird;
        this.state = state;
        this.vault = vault;
        this.title = title;
        this.onFifth = onFifth;
    }

    @Override
    public final Object invoke() {
        s0.X_2 state = this.state;
        Vault vault = this.vault;
        return TokenScreensKt.signWithConfirmation(onFirst, flag, items, handler, onSecond, onThird, state, vault, title, onFifth);
    }
}
