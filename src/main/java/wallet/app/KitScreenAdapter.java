/*
 * Holds three values and two ints as a two-argument composable call that takes a Composer and an
 * integer slot. The kind picks among a labeled action, a toned label and a keypad call. The first
 * constructor fixes kind 1, and the second stores its middle argument in onDone whatever the kind.
 */
package wallet.app;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class KitScreenAdapter implements Function2 {

    public final int kind;

    public final Object label;
    public final Object asset;
    public final Object onDone;

    public final int index;
    public final int flags;

    public KitScreenAdapter(
            String label,
            R0.f_2 asset,
            Function0 onDone,
            int index,
            int flags
    ) {

        kind = 1;

        this.label = label;
        this.asset = asset;
        this.onDone = onDone;

        this.index = index;
        this.flags = flags;
    }

    /**
     * The secondary argument is stored in onDone. Case 0 reads it as a Tone and the default branch
     * reads it as a Function0, so its type must match the kind given.
     */
    public KitScreenAdapter(
            Object label,
            Object secondary,
            Object asset,
            int index,
            int flags,
            int kind
    ) {

        this.kind = kind;
        this.label = label;
        this.onDone = secondary;
        this.asset = asset;

        this.index = index;
        this.flags = flags;
    }

    @Override
    public Object invoke(Object a, Object b) {

        // The composer and slot are cast once before the switch, because every branch takes them
        // in the same last two positions.
        Composer rt = (Composer) a;

        int slot = ((Integer) b).intValue();

        return switch (kind) {

            case 1 -> KitKt.labeledAction(
                    (String) label,
                    (R0.f_2) asset,
                    (Function0) onDone,
                    index,
                    flags,
                    rt,
                    slot
            );

            case 0 -> KitKt.tonedLabel(
                    (String) label,
                    (Tone) onDone,
                    (R0.f_2) asset,
                    index,
                    flags,
                    rt,
                    slot
            );

            // Any kind other than 0 or 1 lands here, reading label as a Function1 and asset as
            // W2.i_2.
            default -> UiKt.keypadCall(
                    (Function1) label,
                    (Function0) onDone,
                    (W2.i_2) asset,
                    index,
                    flags,
                    rt,
                    slot
            );
        };
    }
}
