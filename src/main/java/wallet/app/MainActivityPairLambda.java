/*
 * Holds one A0.d_2 target. On invoke it passes the target, with the composer and changed value, to
 * MainActivity.drawContent for kind 0 or to MainActivity.drawScreenPanel for any other kind.
 */
package wallet.app;

import A0.d_2;

import m3.e_2;

public final class MainActivityPairLambda implements e_2 {
    public final int kind;
    public final d_2 target;
    public MainActivityPairLambda(final d_2 target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(final Object composer, final Object changed) {
        switch (this.kind) {
            default: {
                return MainActivity.drawScreenPanel(this.target, (s0.m_2) composer, (int) changed);
            }
            case 0: {
                return MainActivity.drawContent(this.target, (s0.m_2) composer, (int) changed);
            }
        }
    }
}
