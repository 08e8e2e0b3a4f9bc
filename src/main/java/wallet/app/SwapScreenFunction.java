/*
 * Carries a BigDecimal amount, a wallet, a vault, a label, one m3.a_2 value and twenty s0.X_2
 * holders to SwapScreenKt.swapCardContent. Each three-argument call invokes that function with the
 * call's scope, composer and changed values appended. No branching or checks happen here; the
 * fields exist only to be forwarded.
 */
package wallet.app;

import java.math.BigDecimal;

import xts.vault.Vault;

public final class SwapScreenFunction implements m3.f_2 {
    /**
     * Forwarded as the first argument, as the same reference the constructor received.
     */
    public final BigDecimal amount;
    public final Vault.Wallet wallet;
    public final Vault vault;
    public final String label;
    /**
     * state1 precedes source, and state2 through state20 follow it, mirroring swapCardContent's
     * parameter order. The numbers mean nothing beyond that position.
     */
    public final s0.X_2 state1;
    public final m3.a_2 source;
    public final s0.X_2 state2;
    public final s0.X_2 state3;
    public final s0.X_2 state4;
    public final s0.X_2 state5;
    public final s0.X_2 state6;
    public final s0.X_2 state7;
    public final s0.X_2 state8;
    public final s0.X_2 state9;
    public final s0.X_2 state10;
    public final s0.X_2 state11;
    public final s0.X_2 state12;
    public final s0.X_2 state13;
    public final s0.X_2 state14;
    public final s0.X_2 state15;
    public final s0.X_2 state16;
    public final s0.X_2 state17;
    public final s0.X_2 state18;
    public final s0.X_2 state19;
    public final s0.X_2 state20;

    /**
     * Nothing is validated; each argument lands in the field of the same name. When a parameter is
     * added or moved, the constructor, the fields and the call in invoke must change in step.
     */
    public SwapScreenFunction(BigDecimal amount, Vault.Wallet wallet, Vault vault, String label,
                              s0.X_2 state1, m3.a_2 source,
                              s0.X_2 state2, s0.X_2 state3, s0.X_2 state4,
                              s0.X_2 state5, s0.X_2 state6, s0.X_2 state7,
                              s0.X_2 state8, s0.X_2 state9, s0.X_2 state10,
                              s0.X_2 state11, s0.X_2 state12, s0.X_2 state13,
                              s0.X_2 state14, s0.X_2 state15, s0.X_2 state16,
                              s0.X_2 state17, s0.X_2 state18, s0.X_2 state19,
                              s0.X_2 state20) {
        this.amount = amount;
        this.wallet = wallet;
        this.vault = vault;
        this.label = label;
        this.state1 = state1;
        this.source = source;
        this.state2 = state2;
        this.state3 = state3;
        this.state4 = state4;
        this.state5 = state5;
        this.state6 = state6;
        this.state7 = state7;
        this.state8 = state8;
        this.state9 = state9;
        this.state10 = state10;
        this.state11 = state11;
        this.state12 = state12;
        this.state13 = state13;
        this.state14 = state14;
        this.state15 = state15;
        this.state16 = state16;
        this.state17 = state17;
        this.state18 = state18;
        this.state19 = state19;
        this.state20 = state20;
    }

    @Override
    public final Object invoke(Object scope, Object composer, Object changed) {
        // The scope must be a d0.y_2 and changed a non-null Integer. Otherwise ClassCastException
        // or NullPointerException is thrown before swapCardContent runs.
        d0.y_2 cardScope = (d0.y_2) scope;
        s0.m_2 composer2 = (s0.m_2) composer;
        int changed2 = (int) ((Integer) changed);
        return SwapScreenKt.swapCardContent(this.amount, this.wallet, this.vault, this.label, this.state1, this.source, this.state2, this.state3, this.state4, this.state5, this.state6, this.state7, this.state8, this.state9, this.state10, this.state11, this.state12, this.state13, this.state14, this.state15, this.state16, this.state17, this.state18, this.state19, this.state20, cardScope, composer2, changed2);
    }
}
