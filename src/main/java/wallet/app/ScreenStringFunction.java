/*
 * Adapts a one-argument callback into a MainActivity call that also receives the stored wallet
 * action and screen.
 */
package wallet.app;

import functions.ValueAction;

import xts.vault.Recurring;

public final class ScreenStringFunction implements ValueAction {
   // Selects which call invoke() makes.
   public final int kind;
   public final ValueAction wallet;
   public final Screen screen;

   public ScreenStringFunction(ValueAction wallet, Screen screen, int kind) {
      this.kind = kind;
      this.wallet = wallet;
      this.screen = screen;
   }

   @Override
   public final Object invoke(Object value) {
      String text;
      // Kind 0 treats the argument as a String for onPicked; any other kind treats it as a
      // Recurring.Plan for onPlanPicked, so the caller must pass the matching type.
      switch (this.kind) {
         case 0:
            text = (String)value;
            return MainActivity.onPicked(this.wallet, this.screen, text);
         default:
            Recurring.Plan plan = (Recurring.Plan)value;
            return MainActivity.onPlanPicked(this.wallet, this.screen, plan);
      }
   }
}
