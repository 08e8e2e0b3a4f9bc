/*
 * Two-argument callback that forwards an enabled flag, target and index to AddWalletKt.addTabsSlot
 * for kind 0, addTabsEntry for kind 1, or MainActivity.appContent otherwise. The composer and
 * integer marker are added to each call. target is Object so it can hold either an m3.a_2 or the
 * MainActivity.
 */
package wallet.app;

import m3.e_2;

public final class WalletDialogAction implements e_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final boolean enabledHolder;
    public final Object target;
    public final int index;

    /**
     * kind must be 0 or 1 here, since any other value makes invoke() cast the m3.a_2 target to
     * MainActivity.
     */
    public WalletDialogAction(boolean enabled, m3.a_2 target, int index, int kind) {
        this.kind = kind;
        this.enabledHolder = enabled;
        this.target = target;
        this.index = index;
    }

    public WalletDialogAction(MainActivity activity, boolean enabled, int index) {
        // Fixed at 2 so invoke() reaches appContent, the only branch that casts target to
        // MainActivity.
        kind = 2;
        target = activity;
        enabledHolder = enabled;
        this.index = index;
    }

    @Override
    public Object invoke(Object composerValue, Object markerValue) {
        s0.m_2 composer = (s0.m_2) composerValue;
        int marker = (Integer) markerValue;

        if (kind == 0) {
            return AddWalletKt.addTabsSlot(enabledHolder, (m3.a_2) target, index, composer, marker);
        }

        if (kind == 1) {
            return AddWalletKt.addTabsEntry(enabledHolder, (m3.a_2) target, index, composer, marker);
        }

        return MainActivity.appContent((MainActivity) target, enabledHolder, index, composer, marker);
    }
}
