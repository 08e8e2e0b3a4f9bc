/*
 * No-argument callback shared by six handlers across five screens: create pool, escrows,
 * liquidity, send and tokens. It captures a broadcast callback and two StateHolders, and passes
 * all three in the same order to the handler that kind selects.
 */
package wallet.app;

import functions.ActionCallback;
import runtime.StateHolder;

public final class ScreenThunk implements ActionCallback {
   public final ActionCallback $broadcast;
   public final StateHolder $delta$delegate;
   // Selects which screen handler is called.
   public final int kind;
   /**
    * Passed as the last argument to every handler, after the broadcast callback and the delta
    * holder.
    */
   public final StateHolder $pollJob$delegate;

   public ScreenThunk(ActionCallback broadcast, StateHolder delta, StateHolder pollJob, int kind) {
      this.kind = kind;
      this.$broadcast = broadcast;
      this.$delta$delegate = delta;
      this.$pollJob$delegate = pollJob;
   }

   @Override
   public final Object invoke() {
      // Kinds 0 to 4 are explicit. A kind of 5, or any other value including a negative one, goes
      // to handleAddTokenAction, the second token-screen handler.
      switch(this.kind) {
      case 0: {
         StateHolder pollJob = this.$pollJob$delegate;
         return CreatePoolScreenKt.onDialogBack(this.$broadcast, this.$delta$delegate, pollJob);
      }
      case 1: {
         StateHolder pollJob = this.$pollJob$delegate;
         return EscrowsScreenKt.handleBack(this.$broadcast, this.$delta$delegate, pollJob);
      }
      case 2: {
         StateHolder pollJob = this.$pollJob$delegate;
         return LiquidityScreenKt.onBackOrCancel(this.$broadcast, this.$delta$delegate, pollJob);
      }
      case 3: {
         StateHolder pollJob = this.$pollJob$delegate;
         return SendScreenKt.handleSendBack(this.$broadcast, this.$delta$delegate, pollJob);
      }
      case 4: {
         StateHolder pollJob = this.$pollJob$delegate;
         return TokenScreensKt.cleanupScreen(this.$broadcast, this.$delta$delegate, pollJob);
      }
      default: {
         StateHolder pollJob = this.$pollJob$delegate;
         return TokenScreensKt.handleAddTokenAction(this.$broadcast, this.$delta$delegate, pollJob);
      }
      }
   }
}
