/*
 * Keeps three strings and two ints. On invoke it hands all five, plus the composer and changed
 * value, to one of three HomeKt text functions.
 */
package wallet.app;

import m3.e_2;

public final class HomeTextLambda implements e_2 {
    public final int kind;
    public final String text1;
    public final String text2;
    public final String text3;
    public final int from;
    public final int to;
    public HomeTextLambda(final String text1, final String text2, final String text3, final int from, final int to, final int kind) {
        this.kind = kind;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.from = from;
        this.to = to;
    }

    @Override
    public final Object invoke(final Object composer, final Object changed) {
        // Kind 0 selects homeTextFirst and 1 selects homeTextSecond. Every other value, for
        // example 2 or 7, selects homeTextThird, and each branch receives the same arguments.
        switch (this.kind) {
            default: {
                return HomeKt.homeTextThird(this.text1, this.text2, this.text3, this.from, this.to, (s0.m_2) composer, (int) changed);
            }
            case 1: {
                return HomeKt.homeTextSecond(this.text1, this.text2, this.text3, this.from, this.to, (s0.m_2) composer, (int) changed);
            }
            case 0: {
                return HomeKt.homeTextFirst(this.text1, this.text2, this.text3, this.from, this.to, (s0.m_2) composer, (int) changed);
            }
        }
    }
}
