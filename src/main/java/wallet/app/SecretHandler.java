/*
 * Wraps one untyped payload and, on a three-argument invoke, casts it by mode to WalletSecret,
 * Entry, List or d.h_2. It then hands the payload, with the cast d0.y_2, s0.m_2 and unboxed int
 * arguments, to the matching screen function.
 */
package wallet.app;

import java.util.List;

import xts.node.Entry;
import xts.vault.WalletSecret;

public final class SecretHandler implements m3.f_2 {
    public final int mode;
    public final Object payload;

    /**
     * The payload's type is not checked here; for example, giving mode 1 anything but an Entry or
     * null fails with ClassCastException only when invoke runs.
     */
    public SecretHandler(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third) {
        int mode = this.mode;
        d0.y_2 p1 = (d0.y_2) first;
        s0.m_2 p2 = (s0.m_2) second;
        int changed = (int) third;
        switch (mode) {
            case 0:
                return AddWalletKt.addressCard((WalletSecret) this.payload, p1, p2, changed);
            case 1:
                return HistoryScreenKt.buildEntryFields((Entry) this.payload, p1, p2, changed);
            case 2:
                return SignScreensKt.bodyLines((List) this.payload, p1, p2, changed);
            default:
                return VaultScreenKt.cameraPanel((d.h_2) this.payload, p1, p2, changed);
        }
    }
}
