/*
 * Captures eleven values and, on invoke(p1, p2, p3), casts the three arguments to d0.y_2, s0.m_2
 * and int and passes them after all eleven to MoneyKt.receiveScreenBody.
 */
package wallet.app;

import java.util.List;

import android.content.Context;

import xts.vault.Vault;

public final class TransferLambda implements m3.f_2 {
    public final String label;
    public final Vault.Wallet wallet;
    public final Context context;
    public final s0.X_2 onFirst;
    public final String title;
    public final s0.X_2 onSecond;
    public final List items;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final s0.X_2 onThird;
    public final s0.X_2 onFourth;

    /**
     * Fields are stored in parameter order and handed on in that order, so label, wallet and
     * context always lead the call and the two flags sit between items and onThird.
     */
    public TransferLambda(String label, Vault.Wallet wallet, Context context, s0.X_2 onFirst, String title, s0.X_2 onSecond, List items, boolean flagOne, boolean flagTwo, s0.X_2 onThird, s0.X_2 onFourth) {
        this.label = label;
        this.wallet = wallet;
        this.context = context;
        this.onFirst = onFirst;
        this.title = title;
        this.onSecond = onSecond;
        this.items = items;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.onThird = onThird;
        this.onFourth = onFourth;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        d0.y_2 scope = (d0.y_2) p1;
        s0.m_2 composer = (s0.m_2) p2;
        // A null p3 fails on unboxing with NullPointerException before receiveScreenBody runs.
        int intValue = (Integer) p3;
        s0.X_2 onThird = this.onThird;
        s0.X_2 onFourth = this.onFourth;
        return MoneyKt.receiveScreenBody(label, wallet, context, onFirst, title, onSecond, items, flagOne, flagTwo, onThird, onFourth, scope, composer, intValue);
    }
}
