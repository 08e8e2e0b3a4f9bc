/*
 * Defers one of three no-argument actions until invoke: kind 0 calls MainActivity.launchStart,
 * kind 1 calls Messaging.peersOf, and any other kind calls VaultScreenKt.handedOutRow.
 */
package wallet.app;

import alneza.Settings;

public final class MainActivityStartLambda implements m3.a_2 {
    public final int kind;
    /**
     * The value is untyped, so it must match the cast in the chosen branch, or invoke throws
     * ClassCastException.
     */
    public final Object value;
    public MainActivityStartLambda(final int kind, final Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                return VaultScreenKt.handedOutRow((Vaults.HandedOut)this.value);
            }
            case 1: {
                return Messaging.peersOf((Settings)this.value);
            }
            case 0: {
                return MainActivity.launchStart((androidx.fragment.app.z)this.value);
            }
        }
    }
}
