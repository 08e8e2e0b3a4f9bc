/*
 * Turns one s0.X_2 input into a no-argument call to one of twenty-two screen handlers, picked by
 * an integer selector fixed at construction. The input is passed through unchanged, and the
 * handler's result is returned as is.
 */
package wallet.app;

public final class ScreenSupplier
implements m3.a_2 {
    public final int selector;
    public final s0.X_2 input;

    /**
     * The selector is not range-checked, so any int is accepted here.
     */
    public ScreenSupplier(int selector, s0.X_2 input) {
        this.selector = selector;
        this.input = input;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            // Selectors 0 to 8 go to TokenScreensKt, 9 and 10 to UiKt, 11 to 17 to VaultScreenKt,
            // 18 and 19 to WalletScreensKt, and 20 to WorthScreenKt.
            case 0: {
                return TokenScreensKt.closeTokenDialog(this.input);
            }
            case 1: {
                return TokenScreensKt.openTokenDialog(this.input);
            }
            case 2: {
                return TokenScreensKt.toggleTokenExpanded(this.input);
            }
            case 3: {
                return TokenScreensKt.closeTokenSheet(this.input);
            }
            case 4: {
                return TokenScreensKt.openTokenSheet(this.input);
            }
            case 5: {
                return TokenScreensKt.closeTokenMenu(this.input);
            }
            case 6: {
                return TokenScreensKt.openTokenMenu(this.input);
            }
            case 7: {
                return TokenScreensKt.cancelTokenAction(this.input);
            }
            case 8: {
                return TokenScreensKt.confirmTokenAction(this.input);
            }
            case 9: {
                return UiKt.dismissMenu(this.input);
            }
            case 10: {
                return UiKt.toggleMenu(this.input);
            }
            case 11: {
                return VaultScreenKt.closeVaultDialog(this.input);
            }
            case 12: {
                return VaultScreenKt.selectAllEntries(this.input);
            }
            case 13: {
                return VaultScreenKt.openVaultDialog(this.input);
            }
            case 14: {
                return VaultScreenKt.clearEntrySelection(this.input);
            }
            case 15: {
                return VaultScreenKt.toggleEntryReveal(this.input);
            }
            case 16: {
                return VaultScreenKt.closeEntrySheet(this.input);
            }
            case 17: {
                return VaultScreenKt.openEntrySheet(this.input);
            }
            case 18: {
                return WalletScreensKt.clearWalletSelection(this.input);
            }
            case 19: {
                return WalletScreensKt.hideWalletPanel(this.input);
            }
            case 20: {
                return WorthScreenKt.closeWorthSheet(this.input);
            }
        }
        // Only selectors outside 0 to 20 reach this line, so 21, -1 or any larger number all open
        // the worth sheet. Adding a case above changes what that value used to do.
        return WorthScreenKt.openWorthSheet(this.input);
    }
}
