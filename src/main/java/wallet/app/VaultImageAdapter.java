/*
 * Adapts a four-argument transform callback of two Offsets and two floats onto a handler that also
 * receives three stored values. The floats are unboxed, so a null float argument throws
 * NullPointerException before the handler runs.
 */
package wallet.app;

import androidx.compose.ui.geometry.Offset;

import kotlin.jvm.functions.Function4;

public final class VaultImageAdapter implements Function4 {

    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;

    public VaultImageAdapter(
            s0.X_2 first,
            s0.X_2 second,
            s0.X_2 third
    ) {

        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public Object invoke(
            Object a,
            Object b,
            Object c,
            Object d
    ) {

        return VaultScreenKt$VaultImage$2$1.onTransform(
                first,
                second,
                third,
                (Offset) a,
                (Offset) b,
                ((Float) c).floatValue(),
                ((Float) d).floatValue()
        );
    }
}
