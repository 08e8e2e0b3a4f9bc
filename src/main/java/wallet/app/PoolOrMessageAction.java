/*
 * Two-argument callback for five handlers selected by kind. For kinds 0 to 3 the arguments are
 * read as a Boolean and a String. These are combined with the captured message, the secondary
 * object and the wallets holder. The default branch reads the arguments as a composition value and
 * Integer flags for a password field instead. The message and secondary slots change type with
 * kind, so whoever constructs this must match them to the handler.
 */
package wallet.app;

import android.content.Context;

import functions.ActionCallback;
import functions.BinaryFunction;
import functions.ValueAction;
import runtime.StateHolder;

import xts.node.PoolAsset;
import xts.sign.SignRequest;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class PoolOrMessageAction implements BinaryFunction {
   // Selects which handler is called.
   public final int kind;
   /**
    * Holds a PoolAsset, Vault.Wallet, AddressBook, Context or String for kinds 0, 1, 2, 3 and the
    * default branch respectively.
    */
   public final Object message;
   public final Object secondary;
   public final StateHolder wallets;

   public PoolOrMessageAction(int kind, Object message, Object secondary, StateHolder wallets) {
      this.kind = kind;
      this.message = message;
      this.secondary = secondary;
      this.wallets = wallets;
   }

   /**
    * Fixes kind 2. Its parameters take wallets before secondary, the reverse of the general
    * constructor's order.
    */
   public PoolOrMessageAction(AddressBook book, StateHolder wallets, StateHolder secondary) {
      this.kind = 2;
      this.message = book;
      this.wallets = wallets;
      this.secondary = secondary;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      // Any kind above 3 or below 0 takes the default branch, where the first argument is no
      // longer treated as a Boolean.
      switch(this.kind) {
      case 0: {
         // Unboxing throws NullPointerException if first is null.
         boolean success = (Boolean)first;
         String text = (String)second;
         PoolAsset asset = (PoolAsset)this.secondary;
         StateHolder wallets = this.wallets;
         return CreatePoolScreenKt.mapSubmitError((PoolAsset)this.message, asset, wallets, success, text);
      }
      case 1: {
         boolean success = (Boolean)first;
         String text = (String)second;
         ActionCallback action = (ActionCallback)this.secondary;
         StateHolder wallets = this.wallets;
         return MessagesKt.switchOffWalletRow((Vault.Wallet)this.message, action, wallets, success, text);
      }
      case 2: {
         boolean success = (Boolean)first;
         String text = (String)second;
         StateHolder wallets = this.wallets;
         StateHolder other = (StateHolder)this.secondary;
         return NftScreenKt.notifyOnSent((AddressBook)this.message, wallets, other, success, text);
      }
      case 3: {
         boolean success = (Boolean)first;
         String text = (String)second;
         SignRequest request = (SignRequest)this.secondary;
         StateHolder wallets = this.wallets;
         return SignScreensKt.onSiteApprovalChanged((Context)this.message, request, wallets, success, text);
      }
      default: {
         s0.m_2 composerValue = (s0.m_2)first;
         int changedFlags = (Integer)second;
         ValueAction action = (ValueAction)this.secondary;
         StateHolder wallets = this.wallets;
         return UiKt.passwordFieldInput((String)this.message, action, wallets, composerValue, changedFlags);
      }
      }
   }
}
