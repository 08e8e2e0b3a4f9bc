/*
 * Two-argument callback that captures a Context, the $picker value and a StateHolder. On invoke it
 * forwards these, together with both call arguments, to one of two MainActivity functions. Kind 0
 * selects contextActionRow, and every other kind selects contextActionLabel.
 */
package wallet.app;

import android.content.Context;

import functions.BinaryFunction;
import runtime.StateHolder;

public final class MainActivityAction implements BinaryFunction {
   public final Context $activity;
   public final d.h_2 $picker;
   // Selects which composable is called.
   public final int kind;
   public final StateHolder $vault$delegate;

   public MainActivityAction(Context activity, d.h_2 picker, StateHolder vault, int kind) {
      this.kind = kind;
      this.$activity = activity;
      this.$picker = picker;
      this.$vault$delegate = vault;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      int selected = this.kind;
      s0.m_2 composerValue = (s0.m_2)composer;
      // Both casts happen before the switch, so a wrongly typed or null second argument fails
      // whichever kind is set.
      int changedFlags = (Integer)changed;
      switch(selected) {
      case 0: {
         d.h_2 picker = this.$picker;
         StateHolder vault = this.$vault$delegate;
         return MainActivity.contextActionRow(this.$activity, picker, vault, composerValue, changedFlags);
      }
      default: {
         d.h_2 picker = this.$picker;
         StateHolder vault = this.$vault$delegate;
         return MainActivity.contextActionLabel(this.$activity, picker, vault, composerValue, changedFlags);
      }
      }
   }
}
