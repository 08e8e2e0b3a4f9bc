/*
 * Pairs one `s0.X_2` with the single argument of a call and passes both to one of fifteen screen
 * functions chosen by mode. The argument is cast to what that target takes: a String, an `s0.F_2`,
 * a List, a Boolean, a Character or an `f.a_2`.
 */
package wallet.app;

import java.util.List;

/** One-argument handlers that work on a single state, chosen by mode. */
public final class ScreenHandler1 implements m3.c_2 {
    /**
     * Values 0 through 13 are explicit. 14 and any other value go to `onWalletTextChanged`, which
     * casts the argument to String.
     */
    public final int mode;
    public final s0.X_2 state;

    public ScreenHandler1(int mode, s0.X_2 state) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final Object invoke(Object o) {
        switch (mode) {
            case 0:
                return VaultMoveKt.disposeJobOnLeave(state, (s0.F_2) o);
            case 1:
                // String-taking targets get the argument first and the state second. Every other
                // target takes the state first, so argument order follows each target's signature.
                return VaultMoveKt.setUppercaseCode((String) o, state);
            case 2:
                return VaultScreenKt.listGroup(state, (f.a_2) o);
            case 3:
                return VaultScreenKt.screenList(state, (List) o);
            case 4:
                return VaultScreenKt.onInputChanged((String) o, state);
            case 5:
                return VaultScreenKt.openVaultFile((String) o, state);
            case 6:
                return VaultScreenKt.onTextChanged((String) o, state);
            case 7:
                return VaultScreenKt.pdfState(state, (s0.F_2) o);
            case 8:
                return VaultScreenKt.cameraToggle(state, (Boolean) o);
            case 9:
                return VaultScreenKt.cameraState(state, (s0.F_2) o);
            case 10:
                return VaultScreenKt.editorLabel((String) o, state);
            case 11:
                return VaultScreenKt.editorField((String) o, state);
            case 12:
                return WalletScreensKt.onCharTyped(state, (Character) o);
            case 13:
                return WalletScreensKt.onWalletScreenDispose(state, (s0.F_2) o);
            default:
                return WalletScreensKt.onWalletTextChanged((String) o, state);
        }
    }
}
