/*
 * Routes one input value plus two captured states to a text handler on the recurring, send, sign,
 * swap, token or wallet screens, chosen by kind.
 */
package wallet.app;

/** Input callback over two captured states; kind selects the screen handler. */
public final class StringArgCallback implements m3.c_2 {
    public final int kind;
    public final s0.X_2 first;
    public final s0.X_2 second;

    public StringArgCallback(s0.X_2 first, s0.X_2 second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object arg) {
        // Kinds 0 to 12 and 14 upward expect a String and pass it before the two states. Kind 7
        // casts to Integer and kind 13 to Character, and both pass the value after the states. An
        // argument of the wrong type throws ClassCastException.
        switch (kind) {
            case 0: return RecurringScreenKt.setNameInput((String) arg, first, second);
            case 1: return RecurringScreenKt.setAddressInput((String) arg, first, second);
            case 2: return RecurringScreenKt.setAmountInput((String) arg, first, second);
            case 3: return SendScreenKt.onSendTextChanged((String) arg, first, second);
            case 4: return SendScreenKt.onSendValueChanged((String) arg, first, second);
            case 5: return SendScreenKt.onSendFieldChanged((String) arg, first, second);
            case 6: return SignScreensKt.onPasswordTyped((String) arg, first, second);
            case 7: return SwapScreenKt.setSlippageAndClose(first, second, (Integer) arg);
            case 8: return TokenScreensKt.updateAddTokenText((String) arg, first, second);
            case 9: return TokenScreensKt.bindAddTokenField((String) arg, first, second);
            case 10: return TokenScreensKt.updateSendField((String) arg, first, second);
            case 11: return TokenScreensKt.updateSendPair((String) arg, first, second);
            case 12: return TokenScreensKt.handleSignResult((String) arg, first, second);
            case 13: return UiKt.appendDigit(first, second, (Character) arg);
            // Every kind above 13, and any negative kind, lands here.
            default: return WalletScreensKt.onWalletTextChanged((String) arg, first, second);
        }
    }
}
