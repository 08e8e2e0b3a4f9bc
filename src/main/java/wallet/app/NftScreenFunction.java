/*
 * Forwards the stored text and state, plus two incoming values, to one of two targets. Mode 0
 * expects two Integers; any other mode expects a Boolean and then a String.
 */
package wallet.app;

import m3.e_2;

public final class NftScreenFunction implements e_2 {
    public final String text;
    public final s0.X_2 state;
    public final int mode;

    public NftScreenFunction(String text, s0.X_2 state, int mode) {
        this.mode = mode;
        this.text = text;
        this.state = state;
    }

    @Override
    public final Object invoke(Object o, Object o2) {
        switch (mode) {
            case 0:
                return VaultMoveKt$VaultMoveScreen$4$3$1$1$f$1.updatePackProgress(text, state, (Integer) o, (Integer) o2);
            default:
                return NftScreenKt.offerResultHandler(text, state, (Boolean) o, (String) o2);
        }
    }
}
