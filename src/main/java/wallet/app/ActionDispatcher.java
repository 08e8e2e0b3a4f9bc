/*
 * Adapts one-argument callbacks by storing a case number and one captured object. On invoke it
 * casts both the captured object and the incoming value to the types that case expects, then
 * forwards them to a static handler elsewhere in the app. The pair is fixed at construction, so
 * this one class serves many call sites.
 */
package wallet.app;

import java.util.Map;

import functions.ActionCallback;
import functions.ValueAction;
import runtime.ActionScope;
import runtime.DisposableScope;

import alneza.Client;
import alneza.Settings;

import xts.vault.AddressBook;

public final class ActionDispatcher implements ValueAction {
   // Selects which handler is called.
   public final int kind;
   /**
    * Its type depends on kind. For example, kind 4 expects a Long and kind 5 expects a Settings,
    * and a mismatch throws ClassCastException.
    */
   public final Object message;

   public ActionDispatcher(int kind, Object message) {
      this.kind = kind;
      this.message = message;
   }

   @Override
   public final Object invoke(Object value) {
      // Any kind other than 0 to 6, including negative numbers, falls to the default branch, which
      // reads value as an Integer.
      switch(this.kind) {
      case 0:
         return AddWalletKt.heldDisposable((Held)this.message, (DisposableScope)value);
      case 1:
         return AddressBookScreenKt.notifyContactPicked((ActionCallback)this.message, (AddressBook.Contact)value);
      case 2:
         return MainActivity.handleText((MainActivity)this.message, (String)value);
      case 3:
         return Messaging.describeEntryWith((CallbackDispatcher)this.message, (Map.Entry)value);
      case 4:
         return Messaging.markConfirmed((Long)this.message, (Messaging.Line)value);
      case 5: {
         // Unboxing means a null value throws NullPointerException here, before priceFor runs.
         int index = (Integer)value;
         return Messaging.priceFor((Settings)this.message, index);
      }
      case 6:
         return Messaging.send2((Client.NotSetUp)this.message, (Messaging.Line)value);
      default:
         return RecurringScreenKt.setEveryIndex((Integer)value, (ActionScope)this.message);
      }
   }
}
