/*
 * Forwards a label, enabled flag, callback and size to AddWalletKt.kindOptionsEntry when kind is
 * 0, or to UiKt.primaryCall otherwise. The composer and integer marker passed to invoke() are
 * added to the call.
 */
package wallet.app;

import m3.e_2;

import xts.vault.SecretKind;

public final class UiAction implements e_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    /**
     * Must be a SecretKind when kind is 0 and a String otherwise, to match the cast in invoke().
     * The callback likewise must be m3.c_2 for kind 0 and m3.a_2 otherwise.
     */
    public final Object label;
    public final boolean enabled;
    public final W2.e_2 callback;
    public final int width;
    public final int height;

    public UiAction(Object label, boolean enabled, W2.e_2 callback, int width, int height, int kind) {
        this.kind = kind;
        this.label = label;
        this.enabled = enabled;
        this.callback = callback;
        this.width = width;
        this.height = height;
    }

    @Override
    public Object invoke(Object composerValue, Object markerValue) {
        s0.m_2 composer = (s0.m_2) composerValue;
        int marker = (Integer) markerValue;

        if (kind == 0) {
            return AddWalletKt.kindOptionsEntry((SecretKind) label, enabled, (m3.c_2) callback, width, height, composer, marker);
        }

        return UiKt.primaryCall((String) label, enabled, (m3.a_2) callback, width, height, composer, marker);
    }
}
