/*
 * No-argument callback that calls VaultScreenKt.beginVaultEdit when kind is 0 and finishVaultEdit
 * otherwise. Either one receives the same stored enabled flag, m3.a_2 source and state.
 */
package wallet.app;

public final class VaultScreenAction implements m3.a_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final boolean enabled;
    public final m3.a_2 source;
    public final s0.X_2 state;

    public VaultScreenAction(boolean enabled, m3.a_2 source, s0.X_2 state, int kind) {
        this.kind = kind;
        this.enabled = enabled;
        this.source = source;
        this.state = state;
    }

    @Override
    public Object invoke() {
        if (kind == 0) {
            return VaultScreenKt.beginVaultEdit(enabled, source, state);
        }

        return VaultScreenKt.finishVaultEdit(enabled, source, state);
    }
}
