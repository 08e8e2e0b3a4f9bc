/*
 * Holds ten captures for one vault entry and, when the composition runtime invokes it, forwards
 * them all in constructor order to the entry actions body. Unlike the other body lambdas here, it
 * casts its receiver to d0.S_2 rather than d0.y_2, so it must be invoked with that scope type. It
 * has no kind, so every instance calls the same body.
 */
package wallet.app;

import android.content.Context;

import xts.vault.FileVault;

/** Composable body lambda for a single file vault entry. */
public final class VaultScreenFunction implements m3.f_2 {
    public final boolean flag;
    public final m3.c_2 callback;
    public final FileVault.Entry entry;
    public final y3.A_2 binding;
    public final Context context;
    public final FileVault store;
    public final d.h_2 holder;
    public final s0.X_2 binding1;
    public final s0.X_2 binding2;
    public final s0.X_2 binding3;

    public VaultScreenFunction(boolean flag, m3.c_2 callback, FileVault.Entry entry,
            y3.A_2 binding, Context context, FileVault store,
            d.h_2 holder, s0.X_2 binding1, s0.X_2 binding2,
            s0.X_2 binding3) {
        this.flag = flag;
        this.callback = callback;
        this.entry = entry;
        this.binding = binding;
        this.context = context;
        this.store = store;
        this.holder = holder;
        this.binding1 = binding1;
        this.binding2 = binding2;
        this.binding3 = binding3;
    }

    @Override
    public final Object invoke(Object receiver, Object composer, Object changed) {
        // The composer must be an s0.m_2 and the change mask an Integer, or the casts throw
        // ClassCastException.
        return VaultScreenKt.entryActionsContent(flag, callback, entry, binding, context, store, holder, binding1,
                binding2, binding3, (d0.S_2) receiver, (s0.m_2) composer, (Integer) changed);
    }
}
