/*
 * Two-argument callback that stores an index, a current value and a three-argument content
 * function. On every invoke it forwards them, together with both call arguments, to
 * PoolsScreenKt.rows.
 */
package wallet.app;

import functions.BinaryFunction;
import functions.Combiner3;

public final class PoolsScreenAction implements BinaryFunction {
   public final int $current;
   public final int $index;
   public final Combiner3 onBack;

   /**
    * The constructor takes index before current, whereas rows receives index, then the content
    * function, then current.
    */
   public PoolsScreenAction(int index, int current, Combiner3 onBack) {
      this.$index = index;
      this.onBack = onBack;
      this.$current = current;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      s0.m_2 composerValue = (s0.m_2)composer;
      int changedFlags = (Integer)changed;
      Combiner3 content = this.onBack;
      int current = this.$current;
      return PoolsScreenKt.rows(this.$index, content, current, composerValue, changedFlags);
   }
}
