/*
 * Binds a flag and several states. On invoke() it hands them, with the received value, to
 * SendScreenKt.submitText (kind 0, which expects a String) or WalletScreensKt.onResults (kind 1,
 * which expects a Map). Each constructor fixes the kind. The callback field holds an m3.e_2 for
 * kind 0 but an s0.X_2 for kind 1.
 */
package wallet.app;

import java.util.Map;

import m3.e_2;

// Single-argument callback for the send and wallet screens; kind selects which.
public final class ScreenPredicateDispatcher implements m3.c_2 {
    public final int kind;
    public final s0.X_2 state;
    public final Object callback;
    public final boolean flag;
    public final s0.X_2 scope;
    public final s0.X_2 scope2;

    /**
     * submitText receives these as (stateHolder, binaryFunction, z, stateHolder2, stateHolder3,
     * text), so stateHolder2 moves behind the function and the flag.
     */
    public ScreenPredicateDispatcher(s0.X_2 stateHolder, s0.X_2 stateHolder2, e_2 binaryFunction, boolean z, s0.X_2 stateHolder3) {
        this.kind = 0;
        this.state = stateHolder;
        this.callback = binaryFunction;
        this.flag = z;
        this.scope = stateHolder2;
        this.scope2 = stateHolder3;
    }

    public ScreenPredicateDispatcher(boolean z, s0.X_2 stateHolder, s0.X_2 stateHolder2, s0.X_2 stateHolder3, s0.X_2 stateHolder4) {
        this.kind = 1;
        this.flag = z;
        this.state = stateHolder;
        this.scope = stateHolder2;
        this.scope2 = stateHolder3;
        this.callback = stateHolder4;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                String str = (String) obj;
                boolean z = this.flag;
                s0.X_2 stateHolder = this.scope;
                return SendScreenKt.submitText(this.state, (e_2) this.callback, z, stateHolder, this.scope2, str);
            }
            default: {
                Map map = (Map) obj;
                s0.X_2 stateHolder = this.scope;
                s0.X_2 stateHolder2 = this.scope2;
                return WalletScreensKt.onResults(this.flag, this.state, stateHolder, stateHolder2, (s0.X_2) this.callback, map);
            }
        }
    }
}
