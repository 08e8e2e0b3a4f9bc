/*
 * Captures the arguments of an unlock screen call or a pools screen call and replays them when
 * invoked with a composer and a mask. Each constructor fixes kind, so kind 0 comes only from the
 * AppLock constructor and kind 1 only from the Vault one. Both kinds share the same fields. invoke
 * casts the fields back and passes them in the constructor's parameter order, then the composer
 * and the unboxed mask.
 */
package wallet.app;

import xts.vault.AppLock;
import xts.vault.Vault;

// Forwards captured state to the unlock screen or the pools screen, chosen by kind.
public final class LockPoolFunction implements m3.e_2 {
    public final int kind;  // 0=renderUnlockScreen, 1=showPools
    public final Object primary;
    public final String name;
    public final Object secondary;
    public final int width;
    public final m3.a_2 onAction;
    /**
     * Holds onSuccess for kind 0 and onNext for kind 1; invoke casts it back to m3.a_2 or m3.c_2
     * to match.
     */
    public final W2.e_2 callback;
    public final int height;

    public LockPoolFunction(AppLock lockBytes, String onPress, String color, m3.a_2 error, m3.a_2 onSuccess,
                     int onFail, int onCancel) {
        kind = 0;
        this.primary = lockBytes; this.name = onPress; this.secondary = color;
        this.onAction = error; this.callback = onSuccess;
        this.width = onFail; this.height = onCancel;
    }

    public LockPoolFunction(Vault xwWallets, String op, m3.a_2 addressBook, m3.e_2 onSelect,
                     m3.c_2 onNext, int onError, int onOp) {
        kind = 1;
        this.primary = xwWallets; this.name = op; this.onAction = addressBook;
        this.secondary = onSelect; this.callback = onNext;
        this.width = onError; this.height = onOp;
    }

    @Override
    public final Object invoke(Object composer, Object mask) {
        s0.m_2 composerLike = (s0.m_2) composer;
        // Unboxing a null mask throws NullPointerException.
        int slots = (Integer) mask;
        switch (kind) {
            case 0:
                return LockScreensKt.renderUnlockScreen(
                        (AppLock) primary, name, (String) secondary, onAction, (m3.a_2) callback,
                        width, height, composerLike, slots);
            default:
                return PoolsScreenKt.showPools(
                        (Vault) primary, name, onAction, (m3.e_2) secondary, (m3.c_2) callback,
                        width, height, composerLike, slots);
        }
    }
}
