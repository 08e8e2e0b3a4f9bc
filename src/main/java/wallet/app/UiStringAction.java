/*
 * One-argument callback for two text fields. It casts the incoming value to String and passes it,
 * after the captured navigation function and two StateHolders, to a UiKt handler. Kind 0 calls
 * onPinChanged and every other kind calls onConfirmChanged.
 */
package wallet.app;

import functions.BinaryFunction;
import functions.ValueAction;
import runtime.StateHolder;

public final class UiStringAction implements ValueAction {
   // Selects which handler is called.
   public final int kind;
   public final BinaryFunction $onNavigateUp;
   public final StateHolder $pinVisible$delegate;
   public final StateHolder $ui$delegate;

   public UiStringAction(BinaryFunction onNavigateUp, StateHolder pinVisible, StateHolder ui, int kind) {
      this.kind = kind;
      this.$onNavigateUp = onNavigateUp;
      this.$pinVisible$delegate = pinVisible;
      this.$ui$delegate = ui;
   }

   @Override
   public final Object invoke(Object value) {
      int selected = this.kind;
      // The cast happens before the switch, so a non-String value fails for either kind.
      String text = (String)value;
      switch(selected) {
      case 0:
         return UiKt.onPinChanged(this.$onNavigateUp, this.$pinVisible$delegate, this.$ui$delegate, text);
      default:
         return UiKt.onConfirmChanged(this.$onNavigateUp, this.$pinVisible$delegate, this.$ui$delegate, text);
      }
   }
}
