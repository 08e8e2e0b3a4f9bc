/*
 * Turns a stored no-argument callback into a composable call of a Composer and an integer flag.
 * Kinds 0, 1 and 2 draw the compose, refresh and back buttons, and any other kind runs the camera
 * action.
 */
package wallet.app;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class MessagesAdapter implements Function2 {
    public final int kind;
    public final Function0 callback;

    public MessagesAdapter(Function0 callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object composer, Object i) {
        Composer rt = (Composer) composer;
        int flags = ((Integer) i).intValue();
        return switch (kind) {
            default -> VaultScreenKt.runCameraAction(callback, rt, flags);
            case 2 -> MessagesKt.backButton(callback, rt, flags);
            case 1 -> MessagesKt.refreshButton(callback, rt, flags);
            case 0 -> MessagesKt.composeButton(callback, rt, flags);
        };
    }
}
