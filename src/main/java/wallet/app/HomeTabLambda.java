/*
 * Binds a tab and its m3.c_2 callback so that a no-argument invoke can call HomeKt.homeTabAction
 * for kind 0, or HomeKt.homeTabItem for any other kind, passing both values unchanged.
 */
package wallet.app;

public final class HomeTabLambda implements m3.a_2 {
    public final int kind;
    public final m3.c_2 onClick;
    public final Tab tab;
    public HomeTabLambda(final m3.c_2 onClick, final Tab tab, final int kind) {
        this.kind = kind;
        this.onClick = onClick;
        this.tab = tab;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                return HomeKt.homeTabItem(this.onClick, this.tab);
            }
            case 0: {
                return HomeKt.homeTabAction(this.onClick, this.tab);
            }
        }
    }
}
