/*
 * Binds a MainActivity and a boolean flag. On invoke it forwards them, with the composer and
 * changed value, to MainActivity.onCreateContent when kind is 0 and to MainActivity.appBody for
 * any other kind.
 */
package wallet.app;

import m3.e_2;

public final class MainActivityLambda2 implements e_2 {
    public final int kind;
    public final MainActivity activity;
    public final boolean flag;
    public MainActivityLambda2(final MainActivity activity, final boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final Object invoke(final Object composer, final Object changed) {
        switch (this.kind) {
            default: {
                return MainActivity.appBody(this.activity, this.flag, (s0.m_2) composer, (int) changed);
            }
            case 0: {
                return MainActivity.onCreateContent(this.activity, this.flag, (s0.m_2) composer, (int) changed);
            }
        }
    }
}
