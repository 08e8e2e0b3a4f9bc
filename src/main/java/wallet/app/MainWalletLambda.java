/*
 * Pairs a Vault.Wallet with a C0.v_2 callback and, on invoke(), forwards both, wallet first, to
 * one of ten static MainActivity functions chosen by kind. The constructor takes the kind last,
 * after the two values it stores.
 */
package wallet.app;

import xts.vault.Vault;

public final class MainWalletLambda implements m3.a_2 {
    public final int kind;
    public final Vault.Wallet wallet;
    public final C0.v_2 callback;

    public MainWalletLambda(Vault.Wallet wallet, C0.v_2 callback, int kind) {
        this.kind = kind;
        this.wallet = wallet;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 8 each name one target; 9 and any value outside 0 to 8 fall through to
        // walletEntry, so callers passing 9, 42 or -1 get the same result.
        switch (kind) {
            case 0:
                return MainActivity.onWalletSelected(wallet, callback);
            case 1:
                return MainActivity.onWalletOpen(wallet, callback);
            case 2:
                return MainActivity.onWalletRename(wallet, callback);
            case 3:
                return MainActivity.onWalletDelete(wallet, callback);
            case 4:
                return MainActivity.onWalletExport(wallet, callback);
            case 5:
                return MainActivity.onWalletLock(wallet, callback);
            case 6:
                return MainActivity.onWalletBackup(wallet, callback);
            case 7:
                return MainActivity.walletAction(wallet, callback);
            case 8:
                return MainActivity.forwardWalletAction(wallet, callback);
            default:
                return MainActivity.walletEntry(wallet, callback);
        }
    }
}
