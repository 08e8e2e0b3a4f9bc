/*
 * Captures a FileVault, two m3.a_2 values and an index, and forwards them, followed by the cast
 * s0.m_2 and unboxed int invoke arguments, to VaultScreenKt.cameraItem for mode 0 or
 * vaultActionsBar otherwise.
 */
package wallet.app;

import m3.e_2;

import xts.vault.FileVault;

public final class VaultActionHandler implements e_2 {
    public final int mode;
    public final FileVault state;
    public final m3.a_2 first;
    public final m3.a_2 second;
    public final int index;

    /**
     * Parameter order is vault, first, second, index, mode. First and second are passed on in that
     * same order, so swapping them here swaps them in the target call.
     */
    public VaultActionHandler(FileVault state, m3.a_2 first, m3.a_2 second, int index, int mode) {
        this.mode = mode;
        this.state = state;
        this.first = first;
        this.second = second;
        this.index = index;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (mode) {
            case 0: return VaultScreenKt.cameraItem(this.state, this.first, this.second, index, (s0.m_2) p1, (int) p2);
            default: return VaultScreenKt.vaultActionsBar(this.state, this.first, this.second, index, (s0.m_2) p1, (int) p2);
        }
    }
}
