/*
 * Binds one scope; when invoked with a single value, it casts the value to what the chosen target
 * takes and passes it on with the scope. kind selects one of thirty targets: cases 0 to 28 plus a
 * default. A value of the wrong type for the kind throws ClassCastException at the cast, before
 * the target is called.
 */
package wallet.app;

import xts.tx.Swap;
import xts.vault.Vault;

// Single-argument callback that writes the value into a screen state; kind selects the target.
public final class StringCallbackDispatcher implements m3.c_2 {
    public final int kind;
    public final s0.X_2 scope;

    public StringCallbackDispatcher(int i, s0.X_2 stateHolder) {
        this.kind = i;
        this.scope = stateHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 29 and every value outside 0 to 28, negative ones included, reach
        // TokenScreensKt.updateSignAmount.
        switch (this.kind) {
            case 0: {
                s0.X_2 stateHolder = this.scope;
                // Every String target takes the value first and the scope second.
                return MessagesKt.setDraftText((String) obj, stateHolder);
            }
            case 1:
                // Cases 1 and 3 take a Vault.Wallet and pass the scope first; they call two
                // different MessagesKt functions, onWalletSelected and onWalletPicked.
                return MessagesKt.onWalletSelected(this.scope, (Vault.Wallet) obj);
            case 2: {
                s0.X_2 stateHolder2 = this.scope;
                return MessagesKt.setFilterText((String) obj, stateHolder2);
            }
            case 3:
                return MessagesKt.onWalletPicked(this.scope, (Vault.Wallet) obj);
            case 4: {
                s0.X_2 stateHolder3 = this.scope;
                // MoneyKt, PoolsScreenKt, RecurringScreenKt and SendScreenKt each have their own
                // setAmountText, so the kind number alone decides which of them receives the text.
                return MoneyKt.setAmountText((String) obj, stateHolder3);
            }
            case 5: {
                s0.X_2 stateHolder4 = this.scope;
                return MoneyKt.setPriceText((String) obj, stateHolder4);
            }
            case 6: {
                s0.X_2 stateHolder5 = this.scope;
                return PhotoEditorKt.setCaption((String) obj, stateHolder5);
            }
            case 7:
                // Cases 7 and 8 pass values of types y1.j_2 and J0.s_2, with the scope first.
                return PhotoEditorKt.applyEdit(this.scope, (y1.j_2) obj);
            case 8:
                return PoolsScreenKt.onLayout(this.scope, (J0.s_2) obj);
            case 9:
                // Integer values in cases 9, 22 and 23 stay boxed, so a null value is not unboxed
                // here.
                return PoolsScreenKt.setSelectedIndex((Integer) obj, this.scope);
            case 10: {
                s0.X_2 stateHolder6 = this.scope;
                return PoolsScreenKt.setAmountText((String) obj, stateHolder6);
            }
            case 11: {
                s0.X_2 stateHolder7 = this.scope;
                return RecurringScreenKt.setAmountText((String) obj, stateHolder7);
            }
            case 12: {
                s0.X_2 stateHolder8 = this.scope;
                return SecretEntryKt.setWordText((String) obj, stateHolder8);
            }
            case 13: {
                s0.X_2 stateHolder9 = this.scope;
                return SecretEntryKt.setPassphraseText((String) obj, stateHolder9);
            }
            case 14: {
                s0.X_2 stateHolder10 = this.scope;
                return SendScreenKt.setAddressText((String) obj, stateHolder10);
            }
            case 15: {
                s0.X_2 stateHolder11 = this.scope;
                return SendScreenKt.setAmountText((String) obj, stateHolder11);
            }
            case 16: {
                s0.X_2 stateHolder12 = this.scope;
                return SendScreenKt.setMemoText((String) obj, stateHolder12);
            }
            case 17: {
                s0.X_2 stateHolder13 = this.scope;
                return SendScreenKt.setTagText((String) obj, stateHolder13);
            }
            case 18: {
                s0.X_2 stateHolder14 = this.scope;
                return SignScreensKt.setPayloadText((String) obj, stateHolder14);
            }
            case 19: {
                s0.X_2 stateHolder15 = this.scope;
                return SwapScreenKt.setOrderSaidResult((String) obj, stateHolder15);
            }
            case 20: {
                s0.X_2 stateHolder16 = this.scope;
                return SwapScreenKt.setSearchQuery((String) obj, stateHolder16);
            }
            case 21: {
                s0.X_2 stateHolder17 = this.scope;
                return SwapScreenKt.setSanitizedPrice((String) obj, stateHolder17);
            }
            case 22:
                return SwapScreenKt.setLastsIndex((Integer) obj, this.scope);
            case 23:
                return SwapScreenKt.setSlippageIndex((Integer) obj, this.scope);
            case 24:
                // Needs a Swap.Open; the scope goes first.
                return SwapScreenKt.setOpenOrderToCancel(this.scope, (Swap.Open) obj);
            case 25: {
                s0.X_2 stateHolder18 = this.scope;
                return SwapScreenKt.setSanitizedAmount((String) obj, stateHolder18);
            }
            case 26: {
                s0.X_2 stateHolder19 = this.scope;
                return SwapScreenKt.setSwapSaidResult((String) obj, stateHolder19);
            }
            case 27: {
                s0.X_2 stateHolder20 = this.scope;
                return TokenScreensKt.updateSendField((String) obj, stateHolder20);
            }
            case 28: {
                s0.X_2 stateHolder21 = this.scope;
                return TokenScreensKt.updateRecipientText((String) obj, stateHolder21);
            }
            default: {
                s0.X_2 stateHolder22 = this.scope;
                return TokenScreensKt.updateSignAmount((String) obj, stateHolder22);
            }
        }
    }
}
