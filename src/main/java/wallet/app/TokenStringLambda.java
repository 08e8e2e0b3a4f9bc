/*
 * Captures ten values and, on invoke(p1), casts p1 to String and passes it as the final argument
 * to TokenScreensKt.runSignFlow after them.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

import xts.vault.Vault;

public final class TokenStringLambda implements m3.c_2 {
    public final boolean flag;
    public final List items;
    public final e_2 handler;
    public final m3.c_2 onFirst;
    public final m3.c_2 onSecond;
    public final s0.X_2 onThird;
    public final Vault vault;
    public final String title;
    public final s0.X_2 onFourth;
    public final s0.X_2 onFifth;

    /**
     * The constructor's order differs from the call's: the first parameter is stored as onThird
     * and the seventh as onFourth, while invoke passes flag, items, handler, onFirst, onSecond,
     * onThird, vault, title, onFourth, onFifth.
     */
    public TokenStringLambda(s0.X_2 onThird, boolean flag, List items, e_2 handler, m3.c_2 onFirst, m3.c_2 onSecond, s0.X_2 onFourth, Vault vault, String title, s0.X_2 onFifth) {
        this.flag = flag;
        this.items = items;
        this.handler = handler;
        this.onFirst = onFirst;
        this.onSecond = onSecond;
        this.onThird = onThird;
        this.vault = vault;
        this.title = title;
        this.onFourth = onFourth;
        this.onFifth = onFifth;
    }

    @Override
    public final Object invoke(Object p1) {
        String text = (String) p1;
        String title = this.title;
        s0.X_2 onFourth = this.onFourth;
        return TokenScreensKt.runSignFlow(this.flag, this.items, this.handler, this.onFirst, this.onSecond, this.onThird, this.vault, title, onFourth, onFifth, text);
    }
}
