/*
 * Captures a text, a flag and a time. On a three-argument invoke it passes them to
 * UiKt.secondaryButtonContent as flag, time, text, ahead of the cast scope, composer and changed
 * value.
 */
package wallet.app;

public final class UiTimeLambda implements m3.f_2 {
    public final boolean flag;
    public final long time;
    public final String text;
    public UiTimeLambda(final String text, final boolean flag, final long time) {
        this.flag = flag;
        this.time = time;
        this.text = text;
    }

    @Override
    public final Object invoke(final Object scope, final Object composer, final Object changed) {
        return UiKt.secondaryButtonContent(this.flag, this.time, this.text, (d0.h0_2) scope, (s0.m_2) composer, (int) changed);
    }
}
