/*
 * Binds an amount and a screen state holder into a no-argument callback that, when fired, applies
 * the amount through one of five pool or swap screen setters. The amount is read from the final
 * field at invoke time, so it is always the value given to the constructor.
 */
package wallet.app;

import java.math.BigDecimal;

import functions.ActionCallback;

import runtime.StateHolder;

public final class BigDecimalThunk implements ActionCallback {
  // Selects which call invoke() makes.
  public final int kind;
  public final BigDecimal amount;
  public final StateHolder screenState;

  public BigDecimalThunk(BigDecimal amount, StateHolder screenState, int kind) {
    this.kind = kind;
    this.amount = amount;
    this.screenState = screenState;
  }

  @Override
  public final Object invoke() {
     // Kinds 0 and 1 set the first and second pool amounts, and 2 and 3 the swap amounts. Kind 4
     // and any other unlisted value use useAmountAsOutput.
     switch (this.kind) {
        case 0:
           return CreatePoolScreenKt.setFirstAmount(this.amount, this.screenState);
        case 1:
           return CreatePoolScreenKt.setSecondAmount(this.amount, this.screenState);
        case 2:
           return SwapScreenKt.useAmount(this.amount, this.screenState);
        case 3:
           return SwapScreenKt.useAmountAsInput(this.amount, this.screenState);
        default:
           return SwapScreenKt.useAmountAsOutput(this.amount, this.screenState);
     }
   }
}
