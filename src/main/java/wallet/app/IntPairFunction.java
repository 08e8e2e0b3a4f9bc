/*
 * Binds two ints so a composable label or hint can later be drawn given a Composer and change
 * flags, passing the pair unchanged ahead of those two arguments.
 */
package wallet.app;

import functions.BinaryFunction;
import runtime.Composer;

public final class IntPairFunction implements BinaryFunction {
   // Selects which call invoke() makes.
   public final int kind;
   public final int first;
   public final int second;

   public IntPairFunction(int first, int second, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      int selected = this.kind;
      Composer currentComposer = (Composer)composer;
      int changedFlags = (Integer)changed;
      // Kind 0 draws homeLabel and 1 draws homeHint; 2 and any other value draw kitLabel. changed
      // is unboxed before the switch, so a null there throws whatever the kind.
      switch (selected) {
         case 0:
            return HomeKt.homeLabel(this.first, this.second, currentComposer, changedFlags);
         case 1:
            return HomeKt.homeHint(this.first, this.second, currentComposer, changedFlags);
         default:
            return KitKt.kitLabel(this.first, this.second, currentComposer, changedFlags);
      }
   }
}
