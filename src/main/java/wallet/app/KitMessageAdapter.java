/*
 * Wraps an int and one other value as a no-argument callback, and invoke routes it by kind to a
 * message-tab selector or to a kit item click or remove handler.
 */
package wallet.app;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class KitMessageAdapter implements Function0 {
    public final int kind;
    public final Object right;
    public final int message;

    /**
     * Fixes kind at 2, so invoke takes the default branch and casts right to s0.X_2.
     */
    public KitMessageAdapter(int message, s0.X_2 right) {
        this.kind = 2;
        this.message = message;
        this.right = right;
    }

    /**
     * Kinds 0 and 1 expect right to be a Function1, and any other kind casts it to s0.X_2.
     */
    public KitMessageAdapter(Function1 right, int message, int kind) {
        this.kind = kind;
        this.right = right;
        this.message = message;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            default: return MessagesKt.selectMessageTab(message, (s0.X_2) right);
            case 1: return KitKt.onItemRemove(message, (Function1) right);
            case 0: return KitKt.onItemClick(message, (Function1) right);
        }
    }
}
