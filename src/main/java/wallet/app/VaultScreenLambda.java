/*
 * Captures fourteen values for one file card. On invoke() it passes them in constructor order,
 * followed by the d0.y_2 receiver, composer and int it is called with, to VaultScreenKt.fileCard.
 */
package wallet.app;

import android.content.Context;

import xts.vault.FileVault;

// Renders one vault file card.
public final class VaultScreenLambda implements m3.f_2 {
    public final FileVault.Entry entry;
    public final FileVault vault;
    public final m3.a_2 action;
    public final boolean isLocked;
    public final boolean isReadOnly;
    public final boolean isBusy;
    public final m3.c_2 callback2;
    /**
     * Whatever its name suggests, this field holds the D3.c_2 value, passed as fileCard's eighth
     * argument.
     */
    public final D3.c_2 context;
    /**
     * Holds the android Context, passed ninth, right after the D3.c_2 value.
     */
    public final Context handler;
    /**
     * Holds the d.h_2 value, passed tenth.
     */
    public final d.h_2 scope1;
    public final s0.X_2 scope2;
    public final s0.X_2 scope3;
    public final s0.X_2 scope4;
    public final s0.X_2 scope5;

    public VaultScreenLambda(FileVault.Entry entry, FileVault fileVault, m3.a_2 actionCallback, boolean z1, boolean z2, boolean z3, m3.c_2 valueAction, D3.c_2 coroutineContext, Context context, d.h_2 activityResultLauncher, s0.X_2 stateHolder, s0.X_2 stateHolder2, s0.X_2 stateHolder3, s0.X_2 stateHolder4) {
        this.entry = entry;
        this.vault = fileVault;
        this.action = actionCallback;
        this.isLocked = z1;
        this.isReadOnly = z2;
        this.isBusy = z3;
        this.callback2 = valueAction;
        this.context = coroutineContext;
        this.handler = context;
        this.scope1 = activityResultLauncher;
        this.scope2 = stateHolder;
        this.scope3 = stateHolder2;
        this.scope4 = stateHolder3;
        this.scope5 = stateHolder4;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        d0.y_2 cardScope = (d0.y_2) obj;
        s0.m_2 composer = (s0.m_2) obj2;
        // If the third argument is null, unboxing it throws NullPointerException; if any of the
        // three arguments has another type, ClassCastException is thrown. Either happens before
        // fileCard runs.
        int intValue = ((Integer) obj3).intValue();
        FileVault.Entry entry = this.entry;
        D3.c_2 coroutineContext = this.context;
        s0.X_2 stateHolder3 = this.scope4;
        s0.X_2 stateHolder4 = this.scope5;
        return VaultScreenKt.fileCard(entry, this.vault, this.action, this.isLocked, this.isReadOnly, this.isBusy, this.callback2, coroutineContext, this.handler, this.scope1, this.scope2, this.scope3, stateHolder3, stateHolder4, cardScope, composer, intValue);
    }
}
