/*
 * Holds a Context and, on invoke(), passes it to homeHeader for kind 0, homeFooter for kind 1, or
 * contextAction for any other kind.
 */
package wallet.app;

import android.content.Context;

public final class HomeLambda implements m3.a_2 {
    public final int kind;
    public final Context context;

    public HomeLambda(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return HomeKt.homeHeader(context);
            case 1:
                return HomeKt.homeFooter(context);
            default:
                return MainActivity.contextAction(context);
        }
    }
}
