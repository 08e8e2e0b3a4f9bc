/*
 * Lets one class act as either the rescan screen or a vault list page, each called as a composable
 * of a Composer and an integer flag. Each constructor fixes the kind, so the constructor chosen
 * decides the branch. The fields are loosely typed so that both argument sets fit.
 */
package wallet.app;

import androidx.compose.runtime.Composer;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class VaultSignScreenAdapter implements Function2 {
    public final int kind;
    public final Object vault;
    public final Function1 callback;
    public final Function0 wallet;
    public final Function signer;
    public final Function0 onDone;
    public final Object label;
    public final int flags;
    public final int index;

    /**
     * Sets kind 1, which invoke handles in its default branch. Here signer and label hold
     * Function1 values, matching the casts made there.
     */
    public VaultSignScreenAdapter(xts.vault.FileVault vault, int index,
                                  Function1 callback, Function0 wallet,
                                  Function1 signer, Function0 onDone,
                                  Function1 label, int flags) {
        this.kind = 1;
        this.vault = vault;
        this.index = index;
        this.callback = callback;
        this.wallet = wallet;
        this.signer = signer;
        this.onDone = onDone;
        this.label = label;
        this.flags = flags;
    }

    /**
     * Sets kind 0, so signer must be a Function2 and label a String, the types case 0 casts them
     * back to.
     */
    public VaultSignScreenAdapter(xts.vault.Vault vault, Function0 wallet,
                                  Function1 callback, Function2 signer,
                                  Function0 onDone, String label,
                                  int index, int flags) {
        this.kind = 0;
        this.vault = vault;
        this.wallet = wallet;
        this.callback = callback;
        this.signer = signer;
        this.onDone = onDone;
        this.label = label;
        this.index = index;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        switch (kind) {
            case 0:
                return SignScreensKt.rescanAnything(
                        (xts.vault.Vault) vault,
                        wallet,
                        callback,
                        (Function2) signer,
                        onDone,
                        (String) label,
                        index,
                        flags,
                        (Composer) composer,
                        ((Integer) i).intValue());
            default:
                // The list page takes index before callback and wallet, unlike the rescan screen,
                // so the arguments are passed in the page's own order rather than in field order.
                return VaultScreenKt.listPage(
                        (xts.vault.FileVault) vault,
                        index,
                        callback,
                        wallet,
                        (Function1) signer,
                        onDone,
                        (Function1) label,
                        flags,
                        (Composer) composer,
                        ((Integer) i).intValue());
        }
    }
}
