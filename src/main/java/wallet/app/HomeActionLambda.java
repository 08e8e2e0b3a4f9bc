/*
 * Wraps one callback and, on invoke(), forwards it as the only argument to one of seven functions
 * picked by kind.
 */
package wallet.app;

public final class HomeActionLambda implements m3.a_2 {
    public final int kind;
    public final m3.c_2 callback;

    public HomeActionLambda(int kind, m3.c_2 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 through 5 each map to one target; any other value, such as 6 or -1, reaches
        // screenBack in the default branch.
        switch (kind) {
            case 0:
                return HomeKt.homeSettings(callback);
            case 1:
                return MainActivity.onLanguageChosen(callback);
            case 2:
                return MainActivity.onItemChosen(callback);
            case 3:
                return MainActivity.onWalletPicked(callback);
            case 4:
                return UiKt.pressZero(callback);
            case 5:
                return VaultScreenKt.cameraDismiss(callback);
            default:
                return VaultScreenKt.screenBack(callback);
        }
    }
}
