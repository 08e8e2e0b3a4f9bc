/*
 * Turns a single-argument invoke into a call on one of seven handlers chosen by mode, passing the
 * stored callback along with the input. The input is cast to String for every mode except 1, where
 * it must be a Vault.Wallet.
 */
package wallet.app;

import xts.vault.Vault;

public final class StringActionHandler implements m3.c_2 {
    public final int mode;
    public final m3.c_2 callback;
    public StringActionHandler(int mode, m3.c_2 cb) { this.mode = mode; this.callback = cb; }
    @Override
    public final Object invoke(Object input) {
        switch (mode) {
            case 0: return AddWalletKt.submitAccountNumber((String) input, this.callback);
            // Only this case expects a Vault.Wallet and puts the callback first; a String input
            // here throws ClassCastException.
            case 1: return MainActivity.onWalletSelected(this.callback, (Vault.Wallet) input);
            case 2: return MainActivity.manageWallet((String) input, this.callback);
            case 3: return MainActivity.onInputSubmitted((String) input, this.callback);
            case 4: return MainActivity.onLabelChosen((String) input, this.callback);
            case 5: return MainActivity.onValueChosen((String) input, this.callback);
            default: return WalletScreensKt.onTextChanged((String) input, this.callback);
        }
    }
}
