/*
 * Holds a value, a flag, a callback and an int. On invoke() it forwards them, with the composer
 * and int it receives, to KitKt.toggleRow, MainActivity.renderContent or
 * TokenScreensKt.actionButton, chosen by kind. The callback field is cast at call time: case 0
 * reads it as m3.c_2, and the other branches read it as m3.a_2.
 */
package wallet.app;

import m3.e_2;

// Restarts one of several composables with a bound value, flag and callback; kind selects which.
public final class ScreenBinderDispatcher implements e_2 {
    public final int kind;
    public final Object value;
    public final boolean flag;
    public final W2.e_2 callback;
    public final int index;

    public ScreenBinderDispatcher(Object obj, boolean z, W2.e_2 valueLambda, int i, int i2) {
        this.kind = i2;
        this.value = obj;
        this.flag = z;
        this.callback = valueLambda;
        this.index = i;
    }

    /**
     * Fixes kind to 2, so an instance built here always takes the default branch.
     */
    public ScreenBinderDispatcher(boolean z, String str, m3.a_2 actionCallback, int i) {
        this.kind = 2;
        this.flag = z;
        this.value = str;
        this.callback = actionCallback;
        this.index = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                s0.m_2 composer = (s0.m_2) obj;
                int intValue = ((Integer) obj2).intValue();
                m3.c_2 valueAction = (m3.c_2) this.callback;
                int i = this.index;
                return KitKt.toggleRow((String) this.value, this.flag, valueAction, i, composer, intValue);
            }
            case 1: {
                s0.m_2 composer = (s0.m_2) obj;
                int intValue = ((Integer) obj2).intValue();
                m3.a_2 actionCallback = (m3.a_2) this.callback;
                int i = this.index;
                return MainActivity.renderContent((MainActivity) this.value, this.flag, actionCallback, i, composer, intValue);
            }
            default: {
                s0.m_2 composer = (s0.m_2) obj;
                int intValue = ((Integer) obj2).intValue();
                m3.a_2 actionCallback = (m3.a_2) this.callback;
                int i = this.index;
                // actionButton takes the flag before the value, the reverse of toggleRow and
                // renderContent; this matches this constructor's (flag, string) order.
                return TokenScreensKt.actionButton(this.flag, (String) this.value, actionCallback, i, composer, intValue);
            }
        }
    }
}
