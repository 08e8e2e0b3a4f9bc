/*
 * Zero-argument callback that wraps another callback and, by kind, hands it to one of thirteen
 * screen helpers covering address-book back, main-activity taps, NFT, vault-move and vault-screen
 * actions. Kind 12 and any value outside 0 to 11 go to editorAction.
 */
package wallet.app;

public final class ScreenRouteAction implements callbacks.ActionCallback {
    public final callbacks.ActionCallback source;
    public final int kind;
    public ScreenRouteAction(callbacks.ActionCallback source, int kind) {
        this.kind = kind;
        this.source = source;
    }
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return AddressBookScreenKt.invokeBack(source);
            case 1:
                return MainActivity.onActionTap(source);
            case 2:
                return MainActivity.forwardOneScreen(source);
            case 3:
                return NftScreenKt.invokeCallback(source);
            case 4:
                return VaultMoveKt.invokeOnReset(source);
            case 5:
                return VaultMoveKt.invokeOnBack(source);
            case 6:
                return VaultMoveKt.invokeOnDone(source);
            case 7:
                return VaultMoveKt.invokeOnCancel(source);
            case 8:
                return VaultScreenKt.screenAction(source);
            case 9:
                return VaultScreenKt.screenTitle(source);
            case 10:
                return VaultScreenKt.screenBody(source);
            case 11:
                return VaultScreenKt.screenFooter(source);
            // Negatives and any kind above 11 all reach editorAction, so a new route needs its own
            // case placed before this default.
            default:
                return VaultScreenKt.editorAction(source);
        }
    }
}
