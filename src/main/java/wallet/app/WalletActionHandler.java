/*
 * Holds a callback, a Vault, a Held, a result callback and nine state holders. On each
 * three-argument invoke it forwards all of them, plus the incoming scope, composer and int, to
 * walletOptionsContent. There is no branch field, so every call reaches the same function with the
 * captured values in constructor order.
 */
package wallet.app;

import xts.vault.Vault;

public final class WalletActionHandler implements m3.f_2 {
    public final m3.a_2 addWalletCallback;
    public final Vault vault;
    public final Held held;
    public final m3.c_2 onSuccess;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;
    public final s0.X_2 fourth;
    public final s0.X_2 fifth;
    public final s0.X_2 sixth;
    public final s0.X_2 seventh;
    public final s0.X_2 eighth;
    public final s0.X_2 ninth;

    public WalletActionHandler(m3.a_2 callback, Vault vault, Held held, m3.c_2 onSuccess, s0.X_2 stateHolder, s0.X_2 stateHolder2, s0.X_2 stateHolder3, s0.X_2 stateHolder4, s0.X_2 stateHolder5,
            s0.X_2 stateHolder6, s0.X_2 stateHolder7, s0.X_2 stateHolder8, s0.X_2 stateHolder9) {
        this.addWalletCallback = callback;
        this.vault = vault;
        this.held = held;
        this.onSuccess = onSuccess;
        this.first = stateHolder;
        this.second = stateHolder2;
        this.third = stateHolder3;
        this.fourth = stateHolder4;
        this.fifth = stateHolder5;
        this.sixth = stateHolder6;
        this.seventh = stateHolder7;
        this.eighth = stateHolder8;
        this.ninth = stateHolder9;
    }

    @Override // m3.f_2
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        d0.y_2 items = (d0.y_2) obj;
        s0.m_2 composer = (s0.m_2) obj2;
        // intValue throws NullPointerException if the third argument is null.
        int i = ((Integer) obj3).intValue();
        // The nine holders share one type, so nothing but their order, first through ninth, tells
        // walletOptionsContent which is which, and swapping two constructor arguments would
        // compile unnoticed.
        return AddWalletKt.walletOptionsContent(this.addWalletCallback, this.vault, this.held, this.onSuccess, this.first, this.second, this.third, this.fourth, this.fifth, this.sixth, this.seventh, this.eighth, this.ninth, items, composer, i);
    }
}
