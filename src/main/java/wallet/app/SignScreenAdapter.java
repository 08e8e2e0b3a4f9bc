/*
 * Captures a vault, two strings, two two-argument callbacks and an index, so a sign prompt or a
 * sign result screen can be invoked later with a Composer and integer flags.
 */
package wallet.app;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

public final class SignScreenAdapter implements Function2 {

    public final int kind;
    public final xts.vault.Vault vault;
    public final String title;
    public final String subtitle;
    public final Function2 onConfirm;
    public final Function2 onCancel;
    public final int index;

    public SignScreenAdapter(
            xts.vault.Vault vault,
            String title,
            String subtitle,
            Function2 onConfirm,
            Function2 onCancel,
            int index,
            int kind
    ) {
        this.kind = kind;
        this.vault = vault;
        this.title = title;
        this.subtitle = subtitle;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        this.index = index;
    }

    @Override
    public Object invoke(Object a, Object b) {

        // The composer and flags are cast once before the switch, because both branches take them
        // in the same position.
        Composer composer = (Composer) a;
        int flags = ((Integer) b).intValue();

        // Only kind 0 shows the prompt, and every other kind shows the result screen. Both
        // branches pass identical arguments in identical order.
        return switch (kind) {

            default -> SignScreensKt.signResult(
                    vault,
                    title,
                    subtitle,
                    onConfirm,
                    onCancel,
                    index,
                    composer,
                    flags
            );

            case 0 -> SignScreensKt.signPrompt(
                    vault,
                    title,
                    subtitle,
                    onConfirm,
                    onCancel,
                    index,
                    composer,
                    flags
            );
        };
    }
}
