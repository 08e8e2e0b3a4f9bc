/*
 * Routes a three-argument invoke to one of five static functions chosen by the mode fixed at
 * construction, always passing the stored callback first. The first argument is cast to d0.h0_2
 * for modes 0 and 1 and to d0.y_2 for the others, the second to s0.m_2, and the third is unboxed
 * to int.
 */
package wallet.app;

public final class DeviceCheckMessagesHandler implements m3.f_2 {
    public final int mode;
    public final s0.X_2 callback;
    public DeviceCheckMessagesHandler(int mode, s0.X_2 callback) { this.mode = mode; this.callback = callback; }
    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        int mode = this.mode;
        Object scope = p1;
        s0.m_2 composer = (s0.m_2) p2;
        // Unboxing throws NullPointerException if p3 is null and ClassCastException if it is not
        // an Integer.
        int n = (int) p3;
        switch (mode) {
            case 0: return DeviceCheckScreenKt.sendButtonLabel(this.callback, (d0.h0_2) scope, composer, n);
            case 1: return DeviceCheckScreenKt.runButtonLabel(this.callback, (d0.h0_2) scope, composer, n);
            case 2: return MessagesKt.messagesScreenPage(this.callback, (d0.y_2) scope, composer, n);
            case 3: return MessagesKt.messagesScreenCounter(this.callback, (d0.y_2) scope, composer, n);
            // Any mode other than 0 to 3, negative values included, is sent to walletCardContent
            // rather than failing.
            default: return WalletScreensKt.walletCardContent(this.callback, (d0.y_2) scope, composer, n);
        }
    }
}
