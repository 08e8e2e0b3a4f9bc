package wallet.app;

/** No-argument callback that hands a captured name to a one-argument callback; kind selects the handler. */
public final class NamedActionThunk implements m3.a_2 {
    public final int kind;
    public final m3.c_2 callback;
    public final String name;

    public NamedActionThunk(int kind, String name, m3.c_2 callback) {
        this.kind = kind;
        this.callback = callback;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        // Each handler gets the name first and the callback second. Kind 2 and any higher value
        // run invokeTrimmed.
        switch (kind) {
            case 0: return MessagesKt.conversationRow(name, callback);
            case 1: return MessagesKt.selectMemberQuery(name, callback);
            default: return UiKt.invokeTrimmed(name, callback);
        }
    }
}
