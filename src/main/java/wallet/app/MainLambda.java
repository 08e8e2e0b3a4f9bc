/*
 * Holds one C0.v_2 callback and, on invoke(), passes it as the sole argument to one of seven
 * static MainActivity functions chosen by kind.
 */
package wallet.app;

public final class MainLambda implements m3.a_2 {
    public final int kind;
    public final C0.v_2 callback;

    public MainLambda(C0.v_2 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 5 are matched exactly; any other value, including negatives, lands on
        // onDeleteConfirm.
        switch (kind) {
            case 0:
                return MainActivity.appEntry(callback);
            case 1:
                return MainActivity.onInit(callback);
            case 2:
                return MainActivity.onTapSettings(callback);
            case 3:
                return MainActivity.onNavigateBack(callback);
            case 4:
                return MainActivity.onSelectAll(callback);
            case 5:
                return MainActivity.appAction(callback);
            default:
                return MainActivity.onDeleteConfirm(callback);
        }
    }
}
