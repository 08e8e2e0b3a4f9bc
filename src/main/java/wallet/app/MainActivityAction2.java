/*
 * Runs one of three `MainActivity` actions with the stored supplier and callback, selected by
 * mode.
 */
package wallet.app;

/** No-argument callbacks into MainActivity, chosen by mode. */
public final class MainActivityAction2 implements m3.a_2 {
    public final int mode;
    public final m3.a_2 first;
    public final m3.c_2 second;

    public MainActivityAction2(int mode, m3.a_2 first, m3.c_2 second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        // Modes 0 and 1 have their own action. 2 and every other value go to `bindOneAction`.
        // Every branch passes `first` before `second`.
        switch (mode) {
            case 0:
                return MainActivity.setupAction(first, second);
            case 1:
                return MainActivity.bindAction(first, second);
            default:
                return MainActivity.bindOneAction(first, second);
        }
    }
}
