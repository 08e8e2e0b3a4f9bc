/*
 * Holds a list and a state. When invoked with a scope, a composer and an Integer, it passes all of
 * them to one of three list bodies picked by kind. kind comes straight from the constructor, so
 * any int is accepted.
 */
package wallet.app;

import java.util.List;

/** Forwards a list and a state to one of several list bodies, chosen by kind. */
public final class ScreenFunction3 implements m3.f_2 {
    public final int kind;  // 0=MoneyKt.tokenChips, 1=buildTokenChips, 2=walletPickerCard
    public final List chainPicks;
    public final s0.X_2 onChainClick;

    public ScreenFunction3(List chainPicks, s0.X_2 onChainClick, int kind) {
        this.kind = kind;
        this.chainPicks = chainPicks;
        this.onChainClick = onChainClick;
    }

    @Override
    public final Object invoke(Object scope, Object composer, Object slot) {
        int number = kind;  // 0-2
        // Kinds 0 and 1 need a d0.S_2 scope and every other value needs a d0.y_2 one, or the cast
        // throws ClassCastException.
        switch (number) {
            case 0: {
                d0.S_2 lazy = (d0.S_2) scope;
                s0.m_2 composerLike = (s0.m_2) composer;
                // Unboxing a null slot throws NullPointerException; each branch unboxes it the
                // same way.
                int mask = (Integer) slot;
                return MoneyKt.tokenChips(chainPicks, onChainClick, lazy, composerLike, mask);
            }
            case 1: {
                d0.S_2 lazy = (d0.S_2) scope;
                s0.m_2 composerLike = (s0.m_2) composer;
                int mask = (Integer) slot;
                return RecurringScreenKt.buildTokenChips(chainPicks, onChainClick, lazy, composerLike, mask);
            }
            default: {
                d0.y_2 cardScope = (d0.y_2) scope;
                s0.m_2 composerLike = (s0.m_2) composer;
                int mask = (Integer) slot;
                return SignScreensKt.walletPickerCard(chainPicks, onChainClick, cardScope, composerLike, mask);
            }
        }
    }
}
