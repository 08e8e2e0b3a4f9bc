/*
 * Packs a callback and a state holder into a no-argument ActionCallback so one class can stand in
 * for six separate actions. invoke() forwards both stored values to a static function picked by
 * kind. kind is final and set once at construction, so the same instance always makes the same
 * call.
 */
package wallet.app;

import functions.ActionCallback;
import runtime.StateHolder;

public final class ActionThunk implements ActionCallback {
  // Selects which call invoke() makes.
  public final int kind;
  public final ActionCallback action;
  public final StateHolder state;

  public ActionThunk(ActionCallback action, StateHolder state, int kind) {
    this.kind = kind;
    this.action = action;
    this.state = state;
  }

  @Override
  public final Object invoke() {
     // Kind 0 goes to the delete-account confirm, 1 to 3 to the three HomeKt handlers and 4 to
     // newMessageStart. Any other value, including negatives or numbers above 5, falls to
     // moveOutStart.
     switch (this.kind) {
        case 0:
           return DeleteAccountScreenKt.onConfirmAction(this.action, this.state);
        case 1:
           return HomeKt.onMenuAction(this.action, this.state);
        case 2:
           return HomeKt.onCardAction(this.action, this.state);
        case 3:
           return HomeKt.onDialogAction(this.action, this.state);
        case 4:
           return MessagesKt.newMessageStart(this.action, this.state);
        default:
           return MessagesKt.moveOutStart(this.action, this.state);
     }
   }
}
