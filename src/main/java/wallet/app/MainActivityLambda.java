/*
 * Holds a MainActivity and, on invoke(), calls onSettingsOpen for kind 0, onCreateSetup for kind 1
 * and onAppStart for every other kind, passing the activity as the only argument.
 */
package wallet.app;

public final class MainActivityLambda implements m3.a_2 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityLambda(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return MainActivity.onSettingsOpen(activity);
            case 1:
                return MainActivity.onCreateSetup(activity);
            default:
                return MainActivity.onAppStart(activity);
        }
    }
}
