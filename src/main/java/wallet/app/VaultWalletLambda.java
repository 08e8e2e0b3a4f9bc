/*
 * Captures sixteen values. On invoke() it passes them in constructor order to
 * AddWalletKt.createScreenPage, followed by the d0.y_2 receiver, composer and int received at call
 * time: nineteen arguments in all.
 */
package wallet.app;

import xts.vault.Vault;

// Page content of the add-wallet screen.
public final class VaultWalletLambda implements m3.f_2 {
    public final Held held;
    public final m3.a_2 action;
    public final Vault vault;
    public final boolean enabled;
    public final D3.c_2 coroutineContext;
    public final m3.c_2 callback;
    public final s0.X_2 scope1;
    public final s0.X_2 scope2;
    public final s0.X_2 scope3;
    public final s0.X_2 scope4;
    public final s0.X_2 scope5;
    public final s0.X_2 scope6;
    public final s0.X_2 scope7;
    public final s0.X_2 scope8;
    public final s0.X_2 scope9;
    /**
     * The tenth state holder. Like scope1 to scope9, it is passed in the position that matches its
     * constructor parameter, so adding a state means keeping the same order here, in the
     * constructor and in createScreenPage.
     */
    public final s0.X_2 lastScope;

    public VaultWalletLambda(Held held, m3.a_2 actionCallback, Vault vault, boolean z, D3.c_2 coroutineContext, m3.c_2 valueAction, s0.X_2 stateHolder, s0.X_2 stateHolder2, s0.X_2 stateHolder3, s0.X_2 stateHolder4, s0.X_2 stateHolder5, s0.X_2 stateHolder6, s0.X_2 stateHolder7, s0.X_2 stateHolder8, s0.X_2 stateHolder9, s0.X_2 stateHolder10) {
        this.held = held;
        this.action = actionCallback;
        this.vault = vault;
        this.enabled = z;
        this.coroutineContext = coroutineContext;
        this.callback = valueAction;
        this.scope1 = stateHolder;
        this.scope2 = stateHolder2;
        this.scope3 = stateHolder3;
        this.scope4 = stateHolder4;
        this.scope5 = stateHolder5;
        this.scope6 = stateHolder6;
        this.scope7 = stateHolder7;
        this.scope8 = stateHolder8;
        this.scope9 = stateHolder9;
        this.lastScope = stateHolder10;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        d0.y_2 cardScope = (d0.y_2) obj;
        s0.m_2 composer = (s0.m_2) obj2;
        int intValue = ((Integer) obj3).intValue();
        D3.c_2 coroutineContext = this.coroutineContext;
        s0.X_2 stateHolder9 = this.scope9;
        s0.X_2 stateHolder10 = this.lastScope;
        // The receiver, composer and int go last, after all bound values; if the third argument is
        // null, the unboxing above throws NullPointerException.
        return AddWalletKt.createScreenPage(this.held, this.action, this.vault, this.enabled, coroutineContext, this.callback, this.scope1, this.scope2, this.scope3, this.scope4, this.scope5, this.scope6, this.scope7, this.scope8, stateHolder9, stateHolder10, cardScope, composer, intValue);
    }
}
