/*
 * Routes a one-argument call into one of three `MainActivity` handlers, passing along the stored
 * supplier and callback.
 */
package wallet.app;

import xts.vault.Vault;

/** One-argument callbacks into MainActivity, chosen by mode. */
public final class ActivityCallback1 implements m3.c_2 {
    public final int mode;
    public final m3.c_2 callback;
    public final m3.a_2 supplier;

    /**
     * This two-argument form fixes mode 0, so the instance treats its argument as a URL string for
     * `oneScreenText`.
     */
    public ActivityCallback1(m3.a_2 supplier, m3.c_2 callback) {
        mode = 0;
        this.supplier = supplier;
        this.callback = callback;
    }

    public ActivityCallback1(int mode, m3.a_2 supplier, m3.c_2 callback) {
        this.mode = mode;
        this.callback = callback;
        this.supplier = supplier;
    }

    @Override
    public final Object invoke(Object o) {
        switch (mode) {
            case 0: {
                String url = (String) o;
                return MainActivity.oneScreenText(supplier, callback, url);
            }
            // Mode 1 and the default both expect a `Vault.Wallet`. They pass the callback before
            // the supplier, the reverse of mode 0's order.
            case 1: {
                Vault.Wallet w = (Vault.Wallet) o;
                return MainActivity.chooseWallet(callback, supplier, w);
            }
            default: {
                Vault.Wallet w = (Vault.Wallet) o;
                return MainActivity.selectWalletAndClose(callback, supplier, w);
            }
        }
    }
}
