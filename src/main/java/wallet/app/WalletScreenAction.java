/*
 * Zero-argument callback that captures a vault, wallet name, index and two state holders, then
 * passes them unchanged to walletHeader when kind is 0 or to walletDetail for any other kind.
 */
package wallet.app;

import xts.vault.Vault;

public final class WalletScreenAction implements callbacks.ActionCallback {
    public final Vault vault;
    public final String name;
    public final int index;
    public final state.StateHolder selectedState;
    public final state.StateHolder listState;
    public final int kind;
    public WalletScreenAction(Vault vault, String name, int index, state.StateHolder selectedState, state.StateHolder listState, int kind) {
        this.kind = kind;
        this.vault = vault;
        this.name = name;
        this.index = index;
        this.selectedState = selectedState;
        this.listState = listState;
    }
    @Override
    public final Object invoke() {
        // Both targets take the same five arguments in the same order, so the branches differ only
        // in the function called.
        switch (kind) {
            case 0:
                return WalletScreensKt.walletHeader(vault, name, index, selectedState, listState);
            default:
                return WalletScreensKt.walletDetail(vault, name, index, selectedState, listState);
        }
    }
}
