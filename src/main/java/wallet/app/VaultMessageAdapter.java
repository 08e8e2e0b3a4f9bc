/*
 * Stores a vault, a wallet, a no-argument callback and an index, and acts as a composable call of
 * a Composer and integer flags. By kind, it shows the inbox, sent or compose screen of the
 * messages area.
 */
package wallet.app;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class VaultMessageAdapter implements Function2 {
    public final int kind;

    public final xts.vault.Vault vault;
    public final Function0 callback;
    public final xts.vault.Vault.Wallet wallet;

    public final int index;

    /**
     * Parameters list wallet before callback, matching the order in which every branch passes
     * them.
     */
    public VaultMessageAdapter(
            xts.vault.Vault vault,
            xts.vault.Vault.Wallet wallet,
            Function0 callback,
            int index,
            int kind
    ) {
        this.kind = kind;

        this.vault = vault;
        this.wallet = wallet;
        this.callback = callback;

        this.index = index;
    }

    @Override
    public Object invoke(Object composer, Object i) {
        // Kinds 0 and 1 select the inbox and sent screens, and any other value shows the compose
        // screen. All three get the same arguments in the same order, so only the kind changes the
        // result.
        return switch (kind) {

            case 0 -> MessagesKt.inboxScreen(
                    vault,
                    wallet,
                    callback,
                    index,
                    (Composer) composer,
                    ((Integer) i).intValue()
            );

            case 1 -> MessagesKt.sentScreen(
                    vault,
                    wallet,
                    callback,
                    index,
                    (Composer) composer,
                    ((Integer) i).intValue()
            );

            default -> MessagesKt.composeScreen(
                    vault,
                    wallet,
                    callback,
                    index,
                    (Composer) composer,
                    ((Integer) i).intValue()
            );
        };
    }
}
