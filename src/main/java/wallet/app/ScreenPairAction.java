/*
 * Adapts a two-argument invoke to one of eighteen static callbacks, each of which also receives
 * the single captured state. Kind picks the target. Each branch casts and unboxes the two
 * arguments into the shape its target expects: a pair of Longs or Integers for progress callbacks,
 * an s0.m_2 with an Integer, or a String with a Boolean.
 */
package wallet.app;

import m3.e_2;

/** Two-argument lambda with one captured state. */
public final class ScreenPairAction implements e_2 {
    public final int kind;

    public final s0.X_2 state;

    public ScreenPairAction(int kind, s0.X_2 state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object stateA, Object stateB) {
        return switch (this.kind) {
            // The default branch reads the String from stateA and the Boolean from stateB. Kinds
            // 4, 5 and 9 to 16 read them the other way round. This branch also leaves the Boolean
            // boxed, so a null passes through.
            default -> WalletScreensKt.setWalletFlag((String)stateA, (Boolean)stateB, state);
            // The longValue unboxing throws NullPointerException on a null argument, as do the
            // intValue and booleanValue calls in later branches.
            case 0 -> MessagesKt$MoveIn$1$3$1$1.onMoveInProgress(this.state, ((Long)stateA).longValue(), ((Long)stateB).longValue());
            case 1 -> MessagesKt$MoveOut$2$4$1$1.onMoveOutProgress(this.state, ((Long)stateA).longValue(), ((Long)stateB).longValue());
            // Kind 2 casts to Integer, not Long, so a Long argument throws ClassCastException
            // here.
            case 2 -> VaultMoveKt$VaultMoveScreen$4$2$1$1.onProgress(this.state, ((Integer)stateA).intValue(), ((Integer)stateB).intValue());
            case 3 -> AddressBookScreenKt.renderAddButton(this.state, (s0.m_2)stateA, ((Integer)stateB).intValue());
            case 4 -> LiquidityScreenKt.setLpInfoMessage((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 5 -> LiquidityScreenKt.setInfoMessage((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 6 -> PhotoEditorKt.DismissTextButton(this.state, (s0.m_2)stateA, ((Integer)stateB).intValue());
            case 7 -> PhotoEditorKt.TextInputField(this.state, (s0.m_2)stateA, ((Integer)stateB).intValue());
            case 8 -> PoolsScreenKt.noMatchesMessage(this.state, (s0.m_2)stateA, ((Integer)stateB).intValue());
            case 9 -> SignScreensKt.onResultChanged((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 10 -> SwapScreenKt.setOrderSaidResult((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 11 -> SwapScreenKt.setCancelResult((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 12 -> TokenScreensKt.setAddTokenField((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 13 -> TokenScreensKt.cleanupScreenAction((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 14 -> TokenScreensKt.updateTokenText((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 15 -> TokenScreensKt.updateTokenFlag((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 16 -> TokenScreensKt.updateTokenToggle((String)stateB, ((Boolean)stateA).booleanValue(), this.state);
            case 17 -> UiKt.visibilityToggle(this.state, (s0.m_2)stateA, ((Integer)stateB).intValue());
        };
    }
}
