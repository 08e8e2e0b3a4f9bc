/*
 * Passes a captured wallet and state holder, together with the List received at invoke time, to
 * onOrderHashes when branch is 0, or to onSwapHashes otherwise.
 */
package wallet.app;

import java.util.List;

import xts.vault.Vault;

public final class SwapListAction implements m3.c_2 {
    public final int branch;
    public final Vault.Wallet wallet;
    public final s0.X_2 callbacks;

    public SwapListAction(Vault.Wallet wallet, s0.X_2 s0_state_StateHolder, int i) {
        this.branch = i;
        this.wallet = wallet;
        this.callbacks = s0_state_StateHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a List or null, and any other type fails the cast.
        List it = (List) obj;
        switch (this.branch) {
            case 0:
                return SwapScreenKt.onOrderHashes(this.wallet, this.callbacks, it);
            default:
                return SwapScreenKt.onSwapHashes(this.wallet, this.callbacks, it);
        }
    }
}
