/*
 * Holds a mode and one untyped item, and on each two-argument invoke casts the item to the type
 * the chosen function expects: DeviceCheck.VaultSpeed for mode 0, DeviceCheck.Keystore for mode 1
 * and PoolAsset for any other mode.
 */
package wallet.app;

import m3.e_2;

import xts.node.PoolAsset;

public final class DeviceCheckPoolHandler implements e_2 {
    public final int mode;
    public final Object item;
    /**
     * The item's type is not checked here, so a mismatch with mode only shows up as a
     * ClassCastException when invoke runs.
     */
    public DeviceCheckPoolHandler(int mode, Object item) { this.mode = mode; this.item = item; }
    @Override
    public final Object invoke(Object p1, Object p2) {
        int mode = this.mode;
        s0.m_2 composer = (s0.m_2) p1;
        int n = (int) p2;
        switch (mode) {
            case 0: return DeviceCheckScreenKt.vaultSpeedRows((DeviceCheck.VaultSpeed) this.item, composer, n);
            case 1: return DeviceCheckScreenKt.keystoreRows((DeviceCheck.Keystore) this.item, composer, n);
            default: return PoolsScreenKt.renderAssetIcon((PoolAsset) this.item, composer, n);
        }
    }
}
