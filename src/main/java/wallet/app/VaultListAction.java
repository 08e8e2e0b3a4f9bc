/*
 * Forwards a file vault, label, action, callback and index to VaultScreenKt.vaultFileSection when
 * kind is 0, or to vaultFileRow for any other kind. The composer and integer marker given to
 * invoke() are added to the call.
 */
package wallet.app;

import m3.e_2;

import xts.vault.FileVault;

public final class VaultListAction implements e_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final FileVault vault;
    public final String label;
    public final m3.a_2 action;
    public final m3.c_2 callback;
    public final int index;

    /**
     * Both targets take the same argument types, so no field needs a cast and any kind value is
     * accepted.
     */
    public VaultListAction(FileVault vault, String label, m3.a_2 action, m3.c_2 callback, int index, int kind) {
        this.kind = kind;
        this.vault = vault;
        this.label = label;
        this.action = action;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public Object invoke(Object composerValue, Object markerValue) {
        s0.m_2 composer = (s0.m_2) composerValue;
        int marker = (Integer) markerValue;

        if (kind == 0) {
            return VaultScreenKt.vaultFileSection(vault, label, action, callback, index, composer, marker);
        }

        return VaultScreenKt.vaultFileRow(vault, label, action, callback, index, composer, marker);
    }
}
