/*
 * Holds a label, detail text, two m3.c_2 callbacks, an index and a mode, and replays them into a
 * BioKt finger-button function when invoke runs with a composer and a changed value. Mode 0 picks
 * updateFingerButton, and any other mode picks restartFingerButton.
 */
package wallet.app;

import m3.e_2;

public final class BioLambda implements e_2 {
    public final int mode;
    public final String label;
    public final String detail;
    public final m3.c_2 onStart;
    public final m3.c_2 onEnd;
    public final int index;
    public BioLambda(final String label, final String detail, final m3.c_2 onStart, final m3.c_2 onEnd, final int index, final int mode) {
        this.mode = mode;
        this.label = label;
        this.detail = detail;
        this.onStart = onStart;
        this.onEnd = onEnd;
        this.index = index;
    }

    @Override
    public final Object invoke(final Object composer, final Object changed) {
        switch (this.mode) {
            default: {
                // Both branches pass the same five captured values in the same order. Casting
                // changed with (int) unboxes an Integer, so a null changed throws
                // NullPointerException.
                return BioKt.restartFingerButton(this.label, this.detail, this.onStart, this.onEnd, this.index, (s0.m_2) composer, (int) changed);
            }
            case 0: {
                return BioKt.updateFingerButton(this.label, this.detail, this.onStart, this.onEnd, this.index, (s0.m_2) composer, (int) changed);
            }
        }
    }
}
