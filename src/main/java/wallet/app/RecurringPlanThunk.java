/*
 * Captures a wallet action and a recurring plan so a no-argument callback can report that plan to
 * the recurring screen.
 */
package wallet.app;

import functions.ActionCallback;
import functions.ValueAction;

import xts.vault.Recurring;

public final class RecurringPlanThunk implements ActionCallback {
  // Selects which call invoke() makes.
  public final int kind;
  public final ValueAction wallet;
  public final Recurring.Plan plan;

  public RecurringPlanThunk(ValueAction wallet, Recurring.Plan plan, int kind) {
    this.kind = kind;
    this.wallet = wallet;
    this.plan = plan;
  }

  @Override
  public final Object invoke() {
     // Kind 0 calls onPlanTapped; any other value calls notifyPlanPicked with the same two stored
     // values.
     switch (this.kind) {
        case 0:
           return RecurringScreenKt.onPlanTapped(this.wallet, this.plan);
        default:
           return RecurringScreenKt.notifyPlanPicked(this.wallet, this.plan);
     }
   }
}
