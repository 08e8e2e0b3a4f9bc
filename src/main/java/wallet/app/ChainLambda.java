/*
 * Carries one int and a kind code, and on invoke passes the int, with the composer and changed
 * value, to one of five functions in VaultScreenKt, UpdaterKt, HomeKt and ChainKt chosen by kind.
 */
package wallet.app;

import m3.e_2;

public final class ChainLambda implements e_2 {
    public final int kind;
    public final int value;
    public ChainLambda(final int value, final int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(final Object composer, final Object changed) {
        // Kinds 0 to 3 are matched explicitly, and any other value, such as 4 or -1, falls to
        // VaultScreenKt.screenContent.
        switch (this.kind) {
            default: {
                return VaultScreenKt.screenContent(this.value, (s0.m_2) composer, (int) changed);
            }
            case 3: {
                return UpdaterKt.recomposeUpdatesCard(this.value, (s0.m_2) composer, (int) changed);
            }
            case 2: {
                return HomeKt.homeBanner(this.value, (s0.m_2) composer, (int) changed);
            }
            case 1: {
                return ChainKt.recomposeNetworkBadge(this.value, (s0.m_2) composer, (int) changed);
            }
            case 0: {
                return ChainKt.rebuildNetworkBadge(this.value, (s0.m_2) composer, (int) changed);
            }
        }
    }
}
