/*
 * Captures a vault, two m3.a_2 values, a label, a flag, six s0.X_2 holders, a D3.c_2 value and an
 * AppLock. On each three-argument call it forwards them, with the call's scope, composer and
 * changed arguments, to WalletScreensKt.walletCardContent. There is a single target and no
 * branching.
 */
package wallet.app;

import xts.vault.AppLock;
import xts.vault.Vault;

public final class WalletScreenFunction implements m3.f_2 {
    public final Vault vault;
    public final m3.a_2 source;
    public final String label;
    public final boolean flag;
    public final m3.a_2 extra;
    /**
     * The six holders reach walletCardContent in field order, first through sixth, between extra
     * and content.
     */
    public final s0.X_2 firstState;
    public final s0.X_2 secondState;
    public final s0.X_2 thirdState;
    public final s0.X_2 fourthState;
    public final s0.X_2 fifthState;
    public final s0.X_2 sixthState;
    public final D3.c_2 content;
    public final AppLock lock;

    /**
     * Stores references without checks. Changing walletCardContent's parameters means updating
     * this constructor, the fields and invoke together.
     */
    public WalletScreenFunction(Vault vault, m3.a_2 source, String label, boolean flag, m3.a_2 extra,
                                s0.X_2 firstState, s0.X_2 secondState, s0.X_2 thirdState,
                                s0.X_2 fourthState, s0.X_2 fifthState, s0.X_2 sixthState,
                                D3.c_2 content, AppLock lock) {
        this.vault = vault;
        this.source = source;
        this.label = label;
        this.flag = flag;
        this.extra = extra;
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        this.fourthState = fourthState;
        this.fifthState = fifthState;
        this.sixthState = sixthState;
        this.content = content;
        this.lock = lock;
    }

    @Override
    public final Object invoke(Object scope, Object composer, Object changed) {
        // A scope that is not a d0.y_2, or a changed that is not a non-null Integer, throws here
        // before walletCardContent is called.
        d0.y_2 cardScope = (d0.y_2) scope;
        s0.m_2 composer2 = (s0.m_2) composer;
        int changed2 = (int) ((Integer) changed);
        return WalletScreensKt.walletCardContent(
                this.vault, this.source, this.label, this.flag, this.extra,
                this.firstState, this.secondState, this.thirdState,
                this.fourthState, this.fifthState, this.sixthState,
                this.content, this.lock, cardScope, composer2, changed2
        );
    }
}
