/*
 * Holds two flags, a label, two s0.X_2 values and two untyped slots. On a three-argument invoke it
 * calls AddWalletKt.keyTypeCard for mode 0 or MoneyKt.receiveCardContent otherwise. Each
 * constructor fixes the mode itself and decides what payload and extra hold: a Held and a
 * WalletSecret for mode 0, or a List and an s0.X_2 for mode 1, matching what invoke casts them
 * back to.
 */
package wallet.app;

import java.util.List;

import xts.vault.WalletSecret;

public final class WalletAddHandler implements m3.f_2 {
    public final int mode;
    public final Object payload;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final String label;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final Object extra;

    /**
     * Fixed to mode 1. The third s0.X_2 goes into extra and becomes the seventh argument of
     * receiveCardContent, after first and second.
     */
    public WalletAddHandler(List list, boolean flagOne, boolean flagTwo, String label, s0.X_2 first, s0.X_2 second, s0.X_2 extra) {
        this.mode = 1;
        this.payload = list;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.label = label;
        this.first = first;
        this.second = second;
        this.extra = extra;
    }

    /**
     * Fixed to mode 0. keyTypeCard receives the held value before the secret, and first and second
     * after them.
     */
    public WalletAddHandler(boolean flagOne, boolean flagTwo, String label, Held held, WalletSecret secret, s0.X_2 first, s0.X_2 second) {
        this.mode = 0;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.label = label;
        this.payload = held;
        this.extra = secret;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        int code = this.mode;
        d0.y_2 scope = (d0.y_2) p1;
        s0.m_2 composer = (s0.m_2) p2;
        int changed = (int) p3;
        switch (code) {
            case 0: return AddWalletKt.keyTypeCard(this.flagOne, this.flagTwo, this.label, (Held) this.payload, (WalletSecret) this.extra, this.first, this.second, scope, composer, changed);
            default: return MoneyKt.receiveCardContent((List) this.payload, this.flagOne, this.flagTwo, this.label, this.first, this.second, (s0.X_2) this.extra, scope, composer, changed);
        }
    }
}
