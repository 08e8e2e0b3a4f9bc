/*
 * Binds a callback, a list and a C0.y_2 value into a no-argument call that forwards all three, in
 * that order, to SecretEntryKt.submitRows when mode is 0 and to submitWords for any other mode.
 */
package wallet.app;

import java.util.List;

public final class SecretEntryThunk2 implements m3.a_2 {
    public final int mode;
    public final m3.c_2 callback;
    public final List list;
    public final C0.y_2 state;
    public SecretEntryThunk2(m3.c_2 cb, List rows, C0.y_2 state, int mode) { this.mode = mode; this.callback = cb; this.list = rows; this.state = state; }
    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: return SecretEntryKt.submitRows(this.callback, this.list, this.state);
            default: return SecretEntryKt.submitWords(this.callback, this.list, this.state);
        }
    }
}
