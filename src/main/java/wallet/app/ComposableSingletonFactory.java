/*
 * Routes a two-argument invoke to one of ten static targets, chosen by the kind fixed at
 * construction. Kind 0 passes two Strings to the export screen's currencyName. Kinds 1 to 9 pass
 * an s0.m_2 and an Integer to title, icon or button content functions. Any other kind goes to the
 * photo editor's iconContent.
 */
package wallet.app;

import m3.e_2;

/** Two-argument lambdas over composable singletons and the export screen. */
public final class ComposableSingletonFactory implements e_2 {
    /**
     * Fixed for the object's life; every value other than 0 to 9, negatives included, reaches the
     * default branch.
     */
    public final int kind;

    public ComposableSingletonFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        // Arguments are cast without checks, so a mismatched pair throws ClassCastException when
        // invoke runs; a null arg2 passes the Integer cast and is handed on as null.
        return switch (this.kind) {
            default -> ComposableSingletons$PhotoEditorKt.iconContent((s0.m_2)arg1, (Integer)arg2);
            case 0 -> ExportScreenKt$ExportScreen$1$3$1$1.currencyName((String)arg1, (String)arg2);
            case 1 -> ComposableSingletons$AddressBookScreenKt.titleContent((s0.m_2)arg1, (Integer)arg2);
            case 2 -> ComposableSingletons$AddressBookScreenKt.iconContent((s0.m_2)arg1, (Integer)arg2);
            case 3 -> ComposableSingletons$HomeKt.titleContent((s0.m_2)arg1, (Integer)arg2);
            case 4 -> ComposableSingletons$HomeKt.iconContent((s0.m_2)arg1, (Integer)arg2);
            case 5 -> ComposableSingletons$HomeKt.buttonContent((s0.m_2)arg1, (Integer)arg2);
            case 6 -> ComposableSingletons$MessagesKt.titleContent((s0.m_2)arg1, (Integer)arg2);
            case 7 -> ComposableSingletons$MessagesKt.iconContent((s0.m_2)arg1, (Integer)arg2);
            case 8 -> ComposableSingletons$MessagesKt.buttonContent((s0.m_2)arg1, (Integer)arg2);
            case 9 -> ComposableSingletons$PhotoEditorKt.titleContent((s0.m_2)arg1, (Integer)arg2);
        };
    }
}
