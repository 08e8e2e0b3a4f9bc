/*
 * Dispatches a three-argument invoke to one of nine ComposableSingletons button, spacer, page or
 * panel functions. The target is chosen by the kind fixed at construction, and scope, composer and
 * changed are passed through after casting.
 */
package wallet.app;

public final class ComposableSingletonsLambda implements m3.f_2 {
    public final int kind;
    public ComposableSingletonsLambda(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(final Object scope, final Object composer, final Object changed) {
        // The scope cast depends on kind: 0 to 2 expect d0.y_2, 3 and 4 expect e0.b_2, and 5 to 7
        // and the default expect d0.h0_2. A scope of the wrong type for the chosen kind fails with
        // ClassCastException here.
        switch (this.kind) {
            default: {
                // Any kind outside 0 to 7 lands here; for example, 8 gives the photo editor cancel
                // button.
                return ComposableSingletons$PhotoEditorKt.composeCancelButton((d0.h0_2) scope, (s0.m_2) composer, (int) changed);
            }
            case 7: {
                return ComposableSingletons$PhotoEditorKt.composeAddButton((d0.h0_2) scope, (s0.m_2) composer, (int) changed);
            }
            case 6: {
                return ComposableSingletons$MessagesKt.composeCancelButton((d0.h0_2) scope, (s0.m_2) composer, (int) changed);
            }
            case 5: {
                return ComposableSingletons$MessagesKt.composeDeleteButton((d0.h0_2) scope, (s0.m_2) composer, (int) changed);
            }
            case 4: {
                return ComposableSingletons$MessagesKt.composeListGap((e0.b_2) scope, (s0.m_2) composer, (int) changed);
            }
            case 3: {
                return ComposableSingletons$MessagesKt.composeListSpacer((e0.b_2) scope, (s0.m_2) composer, (int) changed);
            }
            case 2: {
                return ComposableSingletons$MessagesKt.composeAddWalletFirst((d0.y_2) scope, (s0.m_2) composer, (int) changed);
            }
            case 1: {
                return ComposableSingletons$HomeKt.composePage((d0.y_2) scope, (s0.m_2) composer, (int) changed);
            }
            case 0: {
                return ComposableSingletons$HomeKt.composePanel((d0.y_2) scope, (s0.m_2) composer, (int) changed);
            }
        }
    }
}
