/*
 * Captures the inputs for LiquidityScreenKt.liquidityPage so a later three-argument call can pass
 * them all, plus its own scope, composer and changed arguments. These are a vault, a wallet, two
 * labels, a list, an e_2 value, a callback and twenty-one s0.X_2 holders. There is no mode and no
 * logic beyond casting. The object only carries state from the code that builds it to that single
 * function.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

import xts.vault.Vault;

public final class LiquidityScreenFunction implements m3.f_2 {
    public final Vault vault;
    public final String label;
    public final Vault.Wallet wallet;
    public final e_2 engine;
    /**
     * Raw List passed through unchecked, so its element type is whatever liquidityPage casts it
     * to.
     */
    public final List list;
    /**
     * The numbered s0.X_2 fields are positional. Only their place in the liquidityPage call links
     * each one to a parameter, so adding or reordering one means changing the constructor, the
     * fields and the call together.
     */
    public final s0.X_2 state1;
    public final m3.a_2 callback;
    public final s0.X_2 state2;
    public final s0.X_2 state3;
    public final s0.X_2 state4;
    /**
     * Sits between state4 and state5 both in the constructor and in the call. The mixed-type
     * argument order must match liquidityPage's signature exactly.
     */
    public final String label2;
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
    public final s0.X_2 state21;

    /**
     * Stores each reference as given, with no null checks. Callers must pass arguments in this
     * exact positional order.
     */
    public LiquidityScreenFunction(Vault vault, String label, Vault.Wallet wallet, e_2 engine, List list,
                                   s0.X_2 state1, m3.a_2 callback, s0.X_2 state2,
                                   s0.X_2 state3, s0.X_2 state4, String label2, s0.X_2 state5,
                                   s0.X_2 state6, s0.X_2 state7, s0.X_2 state8,
                                   s0.X_2 state9, s0.X_2 state10, s0.X_2 state11,
                                   s0.X_2 state12, s0.X_2 state13, s0.X_2 state14,
                                   s0.X_2 state15, s0.X_2 state16, s0.X_2 state17,
                                   s0.X_2 state18, s0.X_2 state19, s0.X_2 state20,
                                   s0.X_2 state21) {
        this.vault = vault;
        this.label = label;
        this.wallet = wallet;
        this.engine = engine;
        this.list = list;
        this.state1 = state1;
        this.callback = callback;
        this.state2 = state2;
        this.state3 = state3;
        this.state4 = state4;
        this.label2 = label2;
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
        this.state21 = state21;
    }

    @Override
    public final Object invoke(Object scope, Object composer, Object changed) {
        // The scope must be a d0.y_2 and changed an Integer. Anything else throws
        // ClassCastException, and a null changed throws NullPointerException on unboxing.
        d0.y_2 cardScope = (d0.y_2) scope;
        s0.m_2 composer2 = (s0.m_2) composer;
        int changed2 = (int) ((Integer) changed);
        return LiquidityScreenKt.liquidityPage(this.vault, this.label, this.wallet, this.engine, this.list, this.state1, this.callback, this.state2, this.state3, this.state4, this.label2, this.state5, this.state6, this.state7, this.state8, this.state9, this.state10, this.state11, this.state12, this.state13, this.state14, this.state15, this.state16, this.state17, this.state18, this.state19, this.state20, this.state21, cardScope, composer2, changed2);
    }
}
