/*
 * Carries three loosely typed values, one function and an index, so eight wallet-flow screens can
 * each be called as a composable taking a Composer and an integer flag. The kind chooses the
 * screen, and invoke casts vault, wallet, label and callback to what that screen takes. The
 * meaning of each field therefore depends on the kind: vault holds a String in kind 1 and a List
 * in kind 4, for example.
 */
package wallet.app;

import java.util.List;

import androidx.compose.runtime.Composer;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import xts.node.PoolAsset;
import xts.sign.SignRequest;
import xts.vault.AppLock;
import xts.vault.FileVault;
import xts.vault.Vault;

public final class WalletFlowAdapter implements Function2 {

    public final int kind;

    public final Object vault;
    public final Object wallet;
    public final Object label;
    public final Function callback;

    public final int index;

    /**
     * General constructor. The caller must match the field types to the chosen kind, because
     * nothing is checked until invoke casts them.
     */
    public WalletFlowAdapter(
            Object vault,
            Object wallet,
            Object label,
            Function callback,
            int index,
            int kind
    ) {
        this.kind = kind;

        this.vault = vault;
        this.wallet = wallet;
        this.label = label;
        this.callback = callback;

        this.index = index;
    }

    /**
     * Takes label second instead of third but stores the same fields as the first constructor,
     * with the kind still supplied by the caller.
     */
    public WalletFlowAdapter(
            Object vault,
            String label,
            Object wallet,
            Function0 callback,
            int index,
            int kind
    ) {
        this.kind = kind;

        this.vault = vault;
        this.label = label;
        this.wallet = wallet;
        this.callback = callback;

        this.index = index;
    }

    // The second string is kept in vault and the action in wallet.
    public WalletFlowAdapter(
            String label,
            String vault,
            Function1 callback,
            Function0 wallet,
            int index
    ) {

        // Fixes kind 1. Its branch passes label, vault, callback and wallet, which is this
        // constructor's own parameter order.
        this(
                vault,
                wallet,
                label,
                callback,
                index,
                1
        );
    }

    public WalletFlowAdapter(
            String label,
            List vault,
            PoolAsset wallet,
            Function1 callback,
            int index
    ) {
        // Fixes kind 4, whose branch passes label, the list, the asset and callback in this
        // constructor's parameter order.
        this(
                vault,
                wallet,
                label,
                callback,
                index,
                4
        );
    }

    @Override
    public Object invoke(Object a, Object b) {
        return switch (kind) {

            case 0 -> AddWalletKt.heldWalletStep(
                    (Vault) vault,
                    (Held) wallet,
                    (String) label,
                    (Function1) callback,
                    index,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            case 1 -> ExportScreenKt.exportContent(
                    (String) label,
                    (String) vault,
                    (Function1) callback,
                    (Function0) wallet,
                    index,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            case 2 -> LockScreensKt.lockPrompt(
                    (AppLock) vault,
                    (String) label,
                    (Function0) wallet,
                    (Function0) callback,
                    index,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            case 3 -> MessagesKt.threadScreen(
                    (xts.vault.Vault) vault,
                    (xts.vault.Vault.Wallet) wallet,
                    (String) label,
                    (Function2) callback,
                    index,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            case 4 -> PoolsScreenKt.assetPicker(
                    (String) label,
                    (List) vault,
                    (PoolAsset) wallet,
                    (Function1) callback,
                    index,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            // Kind 5 keeps the sign request in wallet and the wallet in label, so the field names
            // do not describe their contents for this kind.
            case 5 -> SignScreensKt.signRequestScreen(
                    (xts.vault.Vault) vault,
                    (SignRequest) wallet,
                    (Vault.Wallet) label,
                    (Function2) callback,
                    index,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            // Kind 6 uses label and callback as two Function0 values and reads wallet as a List.
            case 6 -> VaultMoveKt.moveScreen(
                    (FileVault) vault,
                    (List) wallet,
                    (Function0) label,
                    (Function0) callback,
                    index,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            // Kind 7 and any higher or negative kind reach the rename dialog, which reads label
            // before wallet and takes both as strings.
            default -> VaultScreenKt.renameDialog(
                    (FileVault) vault,
                    (String) label,
                    (String) wallet,
                    (Function0) callback,
                    index,
                    (Composer) a,
                    ((Integer) b).intValue()
            );
        };
    }
}
