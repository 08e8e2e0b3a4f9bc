/*
 * Captures a text, a nested content lambda and an index. When the composition runtime invokes it,
 * it renders either a device-check section (kind 0) or a labeled call (any other kind), passing
 * all three captures ahead of the composer and change mask.
 */
package wallet.app;

import m3.e_2;

/** Composable content lambda around a text and a nested content lambda; kind selects the body. */
public final class TextScreenFunction implements e_2 {
    public final int kind;
    public final String text;
    public final e_2 callback;
    public final int index;

    public TextScreenFunction(String text, e_2 callback, int index, int kind) {
        this.kind = kind;
        this.text = text;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (kind) {
            case 0: return DeviceCheckScreenKt.renderCheckSection(text, callback, index, (s0.m_2) composer, (Integer) changed);
            default: return UiKt.labeledCall(text, callback, index, (s0.m_2) composer, (Integer) changed);
        }
    }
}
