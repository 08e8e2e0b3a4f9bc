/*
 * Carries one string into a three-argument composable callback. invoke passes the string and the
 * cast arguments to a message text, a primary label or a vault text row, chosen by kind.
 */
package wallet.app;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function3;

public final class MessageLambdaAdapter implements Function3 {

    public final int kind;
    public final String text;

    public MessageLambdaAdapter(String text, int kind) {
        this.text = text;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object a, Object b, Object c) {

        return switch (kind) {

            // Any kind other than 0 or 1 uses this branch. Case 1 is the only branch that expects
            // its first argument as d0.h0_2 rather than d0.y_2.
            default -> VaultScreenKt.textRow(
                    text,
                    (d0.y_2) a,
                    (Composer) b,
                    ((Integer) c).intValue()
            );

            case 1 -> UiKt.primaryLabel(
                    text,
                    (d0.h0_2) a,
                    (Composer) b,
                    ((Integer) c).intValue()
            );

            case 0 -> MessagesKt.messageText(
                    text,
                    (d0.y_2) a,
                    (Composer) b,
                    ((Integer) c).intValue()
            );
        };
    }
}
