/*
 * No-argument callback that captures a change listener and a StateHolder and passes both, in that
 * order, to one of three handlers. Kind 0 goes to the photo-editor bitmap handler. Kind 1 goes to
 * notifySeedDone. Any other kind goes to submitSeedIfComplete.
 */
package wallet.app;

import functions.ActionCallback;
import functions.ValueAction;
import runtime.StateHolder;

public final class SecretEntryThunk implements ActionCallback {
   public final ValueAction $onChanged;
   // Selects which handler is called.
   public final int kind;
   public final StateHolder $secret$delegate;

   public SecretEntryThunk(ValueAction onChanged, StateHolder secret, int kind) {
      this.kind = kind;
      this.$onChanged = onChanged;
      this.$secret$delegate = secret;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
      case 0:
         return PhotoEditorKt.notifyBitmapChanged(this.$onChanged, this.$secret$delegate);
      case 1:
         return SecretEntryKt.notifySeedDone(this.$onChanged, this.$secret$delegate);
      default:
         return SecretEntryKt.submitSeedIfComplete(this.$onChanged, this.$secret$delegate);
      }
   }
}
