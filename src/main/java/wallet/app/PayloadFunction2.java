/*
 * Holds two untyped values and a kind, and on invoke(value, other) casts all four values to the
 * types the chosen target needs. Some kinds are composables that take a Composer and change flags,
 * others are result handlers that take a success flag and a message, and one handles a scanned
 * payment. The constructor takes kind between the two values, so the call-site order is first,
 * kind, second.
 */
package wallet.app;

import android.content.Context;

import java.math.BigDecimal;

import functions.ActionCallback;
import functions.BinaryFunction;
import functions.ValueAction;
import runtime.Composer;
import runtime.StateHolder;

import xts.node.PoolAsset;
import xts.scan.Scanned;
import xts.vault.Vault;

public final class PayloadFunction2 implements BinaryFunction {
   // Selects which call invoke() makes.
   public final int kind;
   /**
    * Its real type depends on kind: Vault.Wallet, Double, ActionCallback, Context, PoolAsset or
    * StateHolder.
    */
   public final Object first;
   public final Object second;

   public PayloadFunction2(Object first, int kind, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke(Object value, Object other) {
      int selected = this.kind;
      // Each branch casts the stored fields and the arguments itself, so a stored type that does
      // not suit the kind only shows up here, as a ClassCastException. Kind 6 and any value past
      // it reach handleSendAmount.
      switch (selected) {
         case 0:
            return HomeKt.walletPairRow((Vault.Wallet) this.first, (Vault.Wallet) this.second, (Composer)value, (Integer)other);
         case 1:
            boolean voted = (Boolean)value;
            String voteMessage = (String)other;
            // first is cast to Double, so it must hold a boxed Double and not another Number.
            return LiquidityScreenKt.setVoteMessage((Double) this.first, (StateHolder) this.second, voted, voteMessage);
         case 2:
            return MainActivity.onPaymentScanned((ActionCallback)this.first, (ValueAction)this.second, (String)value, (Scanned.Payment)other);
         case 3:
            return MessagesKt.messagingSettingsPanel((Context)this.first, (StateHolder)this.second, (Composer)value, (Integer)other);
         case 4:
            return PoolsScreenKt.assetAmountRow((PoolAsset)this.first, (BigDecimal)this.second, (Composer)value, (Integer)other);
         case 5:
            boolean swapped = (Boolean)value;
            String swapMessage = (String)other;
            return SwapScreenKt.setSwapResult((StateHolder)this.first, (StateHolder)this.second, swapped, swapMessage);
         default:
            return TokenScreensKt.handleSendAmount((ActionCallback)this.first, (StateHolder)this.second, (Boolean)value, (String)other);
      }
   }
}
