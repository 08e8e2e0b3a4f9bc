/*
 * Binds two shared values to a kind code as a no-argument callback that opens, closes, flips or
 * confirms dialogs and menus on several screens.
 */
package wallet.app;

import kotlin.jvm.functions.Function0;

public final class ScreenNoArgAdapter implements Function0 {
    public final int kind;
    public final s0.X_2 first;
    public final s0.X_2 second;

    public ScreenNoArgAdapter(
            s0.X_2 first,
            s0.X_2 second,
            int kind
    ) {
        this.kind = kind;

        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        // Each kind from 0 through 11 names one handler. The value 12 or any other value,
        // negatives included, opens the export view.
        return switch (kind) {

            case 0 -> EscrowsScreenKt.dismissEscrowDialog(first, second);

            case 1 -> MessagesKt.dismissMessageDialog(first, second);

            case 2 -> SendScreenKt.dismissSendDialog(first, second);

            case 3 -> SendScreenKt.confirmSend(first, second);

            case 4 -> SwapScreenKt.dismissSwapDialog(first, second);

            case 5 -> SwapScreenKt.flipSwap(first, second);

            case 6 -> WalletScreensKt.openMenu(first, second);

            case 7 -> WalletScreensKt.closeMenu(first, second);

            case 8 -> WalletScreensKt.openRename(first, second);

            case 9 -> WalletScreensKt.closeRename(first, second);

            case 10 -> WalletScreensKt.openDelete(first, second);

            case 11 -> WalletScreensKt.closeDelete(first, second);

            default -> WalletScreensKt.openExport(first, second);
        };
    }
}
