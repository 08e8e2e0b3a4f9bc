/*
 * Defers a call that hands a stored string and an s0.X_2 context to one of five setters, picked by
 * selector.
 */
package wallet.app;

public final class StringActionSupplier
implements m3.a_2 {
    public final int selector;
    public final s0.X_2 context;
    public final String text;

    /**
     * This constructor fixes selector 4, which has no case in invoke. It therefore takes the
     * default setChatLabel branch, the same one any unlisted selector reaches.
     */
    public StringActionSupplier(String text, s0.X_2 context) {
        this.selector = 4;
        this.context = context;
        this.text = text;
    }

    public StringActionSupplier(String text, s0.X_2 context, int selector) {
        this.selector = selector;
        this.text = text;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0: {
                return LiquidityScreenKt.setLiquidityInput(this.text, this.context);
            }
            case 1: {
                return MainActivity.setActivityState(this.text, this.context);
            }
            case 2: {
                return MessagesKt.setChatText(this.text, this.context);
            }
            case 3: {
                return MessagesKt.setChatDraft(this.text, this.context);
            }
        }
        return MessagesKt.setChatLabel(this.text, this.context);
    }
}
