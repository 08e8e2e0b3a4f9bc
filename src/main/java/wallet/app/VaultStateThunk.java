/*
 * Binds a C0.v_2 state and one state holder for a no-argument callback that runs the vault holder
 * action for kind 0 and the alternate action for any other kind.
 */
package wallet.app;

public final class VaultStateThunk implements m3.a_2 {
    public final int kind;
    public final C0.v_2 state;
    public final s0.X_2 binding;

    public VaultStateThunk(C0.v_2 state, s0.X_2 binding, int kind) {
        this.kind = kind;
        this.state = state;
        this.binding = binding;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return VaultScreenKt.vaultHolderAction(state, binding);
            default: return VaultScreenKt.vaultHolderAltAction(state, binding);
        }
    }
}
