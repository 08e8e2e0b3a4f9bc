/*
 * Adapts a one-argument invoke, whose input is cast to String, into a call on
 * MessagesKt.newGroupEntry for code 0 or editGroupEntry for any other code, always with the stored
 * C0.v_2 state first.
 */
package wallet.app;

public final class MessagesStringHandler implements m3.c_2 {
    public final int mode;
    public final C0.v_2 state;
    public MessagesStringHandler(C0.v_2 state, int code) { this.mode = code; this.state = state; }
    @Override
    public final Object invoke(Object input) {
        switch (mode) {
            case 0: return MessagesKt.newGroupEntry(this.state, (String) input);
            default: return MessagesKt.editGroupEntry(this.state, (String) input);
        }
    }
}
