/*
 * A one-argument callback whose mode is fixed by which of its four constructors built it. Each
 * constructor stores a different mix of state holders plus a pool, a wallet, an e_2 value or a
 * context in the Object fields third and fourth. invoke casts those fields back according to mode.
 * Modes 0, 1 and 3 expect a String value and mode 2 a Uri; the wrong type throws
 * ClassCastException.
 */
package wallet.app;

import android.content.Context;
import android.net.Uri;

import m3.e_2;

import xts.tx.Pool;
import xts.vault.Vault;

public final class SendFlowFunction implements m3.c_2 {
    public final int mode;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 fifth;
    public final Object third;
    public final Object fourth;

    /**
     * Builds mode 1: third keeps the e_2 value and fourth the wallet, both recast for
     * onMessageTextInput.
     */
    public SendFlowFunction(s0.X_2 first, s0.X_2 second, s0.X_2 fifth,
                            e_2 engine, Vault.Wallet wallet) {
        this.mode = 1;
        this.first = first;
        this.second = second;
        this.third = engine;
        this.fourth = wallet;
        this.fifth = fifth;
    }

    /**
     * Builds mode 3 with five s0.X_2 holders. invoke passes them as first, second, fifth, third,
     * fourth, which is this constructor's own parameter order.
     */
    public SendFlowFunction(s0.X_2 first, s0.X_2 second, s0.X_2 fifth,
                            s0.X_2 third, s0.X_2 fourth) {
        this.mode = 3;
        this.first = first;
        this.second = second;
        this.fifth = fifth;
        this.third = third;
        this.fourth = fourth;
    }

    // the pool is kept in "fourth"; the third and fourth states go to "fifth" and "third"
    public SendFlowFunction(s0.X_2 first, s0.X_2 second, Pool pool,
                            s0.X_2 third, s0.X_2 fourth) {
        this.mode = 0;
        this.first = first;
        this.second = second;
        this.fourth = pool;
        this.fifth = third;
        this.third = fourth;
    }

    /**
     * Builds mode 2: third holds the wallet and fourth the context, both recast before
     * onAttachmentUri.
     */
    public SendFlowFunction(s0.X_2 first, s0.X_2 second, Vault.Wallet wallet,
                            Context context, s0.X_2 fifth) {
        this.mode = 2;
        this.first = first;
        this.third = wallet;
        this.fourth = context;
        this.second = second;
        this.fifth = fifth;
    }

    @Override
    public final Object invoke(Object value) {
        // Mode is final and set only by the constructors to 0, 1, 2 or 3, so the default branch is
        // reached only by mode 3.
        switch (this.mode) {
            case 0:
                String text = (String) value;
                Pool pool = (Pool) this.fourth;
                s0.X_2 state = this.first;
                s0.X_2 state2 = this.second;
                s0.X_2 state3 = this.fifth;
                s0.X_2 state4 = (s0.X_2) this.third;
                // Receives first, second, the pool, then the constructor's third and fourth
                // states. This restores the constructor's order after the field swap.
                return LiquidityScreenKt.onPoolTextInput(state, state2, pool, state3, state4, text);
            case 1:
                String text2 = (String) value;
                e_2 engine = (e_2) this.third;
                Vault.Wallet wallet = (Vault.Wallet) this.fourth;
                return MessagesKt.onMessageTextInput(this.first, this.second, engine, wallet, this.fifth, text2);
            case 2:
                Uri uri = (Uri) value;
                Context context = (Context) this.fourth;
                s0.X_2 state5 = this.second;
                return MessagesKt.onAttachmentUri(this.first, (Vault.Wallet) this.third, context, state5, this.fifth, uri);
            default:
                String text3 = (String) value;
                s0.X_2 state6 = this.fifth;
                s0.X_2 state7 = (s0.X_2) this.third;
                return SendScreenKt.onSendTextInput(this.first, this.second, state6, state7, (s0.X_2) this.fourth, text3);
        }
    }
}
