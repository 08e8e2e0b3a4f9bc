/*
 * No-argument callback that calls AddWalletKt.selectKeyType or SendScreenKt.applySendOption,
 * depending on which constructor built it. The holder and secret fields are Object so the two
 * constructors can store different types, and invoke() casts them to the types its branch needs.
 */
package wallet.app;

import m3.e_2;

import xts.vault.WalletSecret;

public final class WalletAddAction implements m3.a_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final Object holder;
    public final Object secret;
    public final boolean enabled;
    public final s0.X_2 stateA;
    public final s0.X_2 stateB;

    public WalletAddAction(Held holder, WalletSecret secret, boolean enabled, s0.X_2 stateA, s0.X_2 stateB) {
        this.kind = 0;
        this.holder = holder;
        this.secret = secret;
        this.enabled = enabled;
        this.stateA = stateA;
        this.stateB = stateB;
    }

    /**
     * Sets kind 1. Here holder holds an e_2 and secret an s0.X_2, unlike the Held and WalletSecret
     * stored by the kind-0 constructor.
     */
    public WalletAddAction(s0.X_2 stateA, s0.X_2 stateB, e_2 holder, boolean enabled, s0.X_2 secret) {
        kind = 1;
        this.stateA = stateA;
        this.stateB = stateB;
        this.holder = holder;
        this.enabled = enabled;
        this.secret = secret;
    }

    @Override
    public Object invoke() {
        if (kind == 0) {
            return AddWalletKt.selectKeyType((Held) holder, (WalletSecret) secret, enabled, stateA, stateB);
        }

        return SendScreenKt.applySendOption(stateA, stateB, (e_2) holder, enabled, (s0.X_2) secret);
    }
}
