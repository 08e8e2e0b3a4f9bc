/*
 * Holds two loosely typed values, a Function1 and an int flag, so one class can be called as a
 * composable of a Composer and slot for four screens. The typed constructors fix kinds 3 and 1,
 * and kinds 0 and 2 can only be built through the five-argument one. invoke casts tab and
 * secondary to what each branch needs.
 */
package wallet.app;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ScreenLambdaAdapter implements Function2 {

    public final int kind;
    public final Object tab;
    public final Object secondary;
    public final Function1 callback;
    public final int flags;

    public ScreenLambdaAdapter(
            Object tab,
            Object secondary,
            Function1 callback,
            int flags,
            int kind
    ) {
        this.kind = kind;
        this.tab = tab;
        this.secondary = secondary;
        this.callback = callback;
        this.flags = flags;
    }

    // The first string is kept as secondary, the second as tab.
    public ScreenLambdaAdapter(
            String secondary,
            String tab,
            Function1 callback,
            int flags
    ) {
        // Kind 3 reaches the default branch, which passes secondary and then tab. The password
        // field therefore gets the two strings in the order they were given to this constructor.
        this(tab, secondary, callback, flags, 3);
    }

    public ScreenLambdaAdapter(
            wallet.app.Tab tab,
            Function1 callback,
            Function0 secondary,
            int flags
    ) {
        // Kind 1 routes to the home tabs branch, which reads tab as a Tab and secondary as a
        // Function0, the types this constructor accepts.
        this((Object) tab, (Object) secondary, callback, flags, 1);
    }

    @Override
    public Object invoke(Object a, Object b) {

        return switch (kind) {

            default -> UiKt.passwordFieldCall(
                    (String) secondary,
                    (String) tab,
                    callback,
                    flags,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            // Kind 2 reads tab as a Bitmap and secondary as a Function0, so it must be built with
            // those types through the five-argument constructor.
            case 2 -> PhotoEditorKt.photoEditor(
                    (android.graphics.Bitmap) tab,
                    (Function0) secondary,
                    callback,
                    flags,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            case 1 -> HomeKt.homeTabs(
                    (wallet.app.Tab) tab,
                    callback,
                    (Function0) secondary,
                    flags,
                    (Composer) a,
                    ((Integer) b).intValue()
            );

            case 0 -> AddWalletKt.walletNameStep(
                    (xts.vault.Vault) tab,
                    (String) secondary,
                    callback,
                    flags,
                    (Composer) a,
                    ((Integer) b).intValue()
            );
        };
    }
}
