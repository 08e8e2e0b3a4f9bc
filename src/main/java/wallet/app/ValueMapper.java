/*
 * Maps one input through a function chosen by selector.
 */
package wallet.app;

public final class ValueMapper
implements m3.c_2 {
    public final int selector;

    public ValueMapper(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke(Object input) {
        // Selector 0 expects a String and the others a k1.t_2, so an input of the wrong type
        // throws ClassCastException at the cast. Selectors above 2 all reach markPrivateText.
        switch (this.selector) {
            case 0: {
                return TokenScreensKt.forwardSignText((String)input);
            }
            case 1: {
                return UiKt.backSemantics((k1.t_2)input);
            }
            case 2: {
                return VaultScreenKt.markPrivateField((k1.t_2)input);
            }
        }
        return VaultScreenKt.markPrivateText((k1.t_2)input);
    }
}
