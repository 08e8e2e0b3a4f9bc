/*
 * Stores a label, action, enabled flag, file vault and four state values. Each time the
 * three-argument callback runs, it hands them to VaultScreenKt.editVaultText together with the
 * call-time scope, composer and integer marker. Nothing is changed on the way, and the field order
 * mirrors that function's parameters.
 */
package wallet.app;

import xts.vault.FileVault;

public final class VaultFormAction implements m3.f_2 {
    public final String label;
    public final m3.a_2 action;
    public final boolean enabled;
    public final FileVault vault;
    public final s0.X_2 stateA;
    public final s0.X_2 stateB;
    public final s0.X_2 stateC;
    public final s0.X_2 stateD;

    public VaultFormAction(
        String label,
        m3.a_2 action,
        boolean enabled,
        FileVault vault,
        s0.X_2 stateA,
        s0.X_2 stateB,
        s0.X_2 stateC,
        s0.X_2 stateD
    ) {
        this.label = label;
        this.action = action;
        this.enabled = enabled;
        this.vault = vault;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
    }

    /**
     * The first argument must be a d0.y_2 and the third a non-null Integer, or the cast or
     * unboxing throws before editVaultText is reached.
     */
    @Override
    public Object invoke(Object scopeValue, Object composerValue, Object markerValue) {
        d0.y_2 scope = (d0.y_2) scopeValue;
        s0.m_2 composer = (s0.m_2) composerValue;
        int marker = (Integer) markerValue;

        return VaultScreenKt.editVaultText(
            label,
            action,
            enabled,
            vault,
            stateA,
            stateB,
            stateC,
            stateD,
            scope,
            composer,
            marker
        );
    }
}
