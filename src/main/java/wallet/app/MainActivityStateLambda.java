/*
 * Captures the wallet, activity, current screen, state holders, item list, flags and preferences
 * that MainActivity.appScreen needs. It forwards them on a three-argument invoke whose first
 * argument supplies one extra boolean.
 */
package wallet.app;

import android.content.SharedPreferences;

import java.util.List;

import xts.vault.Vault;

public final class MainActivityStateLambda implements m3.f_2 {
    public final Vault.Wallet wallet;
    public final MainActivity activity;
    public final Screen screen;
    public final C0.v_2 state;
    public final List items;
    public final boolean enabled;
    public final SharedPreferences preferences;
    public final boolean visible;
    public final s0.X_2 scope;
    public MainActivityStateLambda(final Vault.Wallet wallet, final MainActivity activity, final Screen screen, final C0.v_2 state, final List items, final boolean enabled, final SharedPreferences preferences, final boolean visible, final s0.X_2 scope) {
        this.wallet = wallet;
        this.activity = activity;
        this.screen = screen;
        this.state = state;
        this.items = items;
        this.enabled = enabled;
        this.preferences = preferences;
        this.visible = visible;
        this.scope = scope;
    }

    /**
     * The first argument is cast with (boolean), which unboxes a Boolean, so a null throws
     * NullPointerException; changed is unboxed the same way from Integer. The captured fields go
     * first, and the runtime boolean follows scope.
     */
    @Override
    public final Object invoke(final Object value, final Object composer, final Object changed) {
        return MainActivity.appScreen(this.wallet, this.activity, this.screen, this.state, this.items, this.enabled, this.preferences, this.visible, this.scope, (boolean) value, (s0.m_2) composer, (int) changed);
    }
}
