/*
 * Binds six values once so that a later no-argument call can run one of two vault-entry actions;
 * kind 0 runs the row action and any other kind runs the export, and both receive the captures in
 * constructor order.
 */
package wallet.app;

import android.content.Context;

import xts.vault.FileVault;

/** No-argument callback acting on one file vault entry; kind selects the action. */
public final class FileVaultThunk implements m3.a_2 {
    public final int kind;
    public final y3.A_2 binding;
    public final s0.X_2 state;
    public final Context context;
    public final FileVault store;
    public final FileVault.Entry entry;
    public final s0.X_2 holder;

    public FileVaultThunk(y3.A_2 binding, s0.X_2 state, Context context,
            FileVault store, FileVault.Entry entry, s0.X_2 holder, int kind) {
        this.kind = kind;
        this.binding = binding;
        this.state = state;
        this.context = context;
        this.store = store;
        this.entry = entry;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        // Kind is not range-checked: every value other than 0, including negatives, reaches the
        // export handler.
        switch (kind) {
            case 0: return VaultScreenKt.fileRowWithActions(binding, state, context, store, entry, holder);
            default: return VaultScreenKt.exportVaultEntry(binding, state, context, store, entry, holder);
        }
    }
}
