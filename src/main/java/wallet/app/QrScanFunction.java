/*
 * Binds a wallet action and an index so a QR scanner screen can be composed later from a Composer
 * and change flags.
 */
package wallet.app;

import functions.BinaryFunction;
import functions.ValueAction;
import runtime.Composer;

public final class QrScanFunction implements BinaryFunction {
   // Selects which call invoke() makes.
   public final int kind;
   public final ValueAction wallet;
   public final int index;

   public QrScanFunction(ValueAction wallet, int index, int kind) {
      this.kind = kind;
      this.wallet = wallet;
      this.index = index;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      int selected = this.kind;
      Composer currentComposer = (Composer)composer;
      int changedFlags = (Integer)changed;
      // Only kind 0 draws renderQrScanner; every other value draws renderQrScannerRetry. Both get
      // the same wallet and index, so they differ only in which function runs.
      switch (selected) {
         case 0:
            return QrScanKt.renderQrScanner(this.wallet, this.index, currentComposer, changedFlags);
         default:
            return QrScanKt.renderQrScannerRetry(this.wallet, this.index, currentComposer, changedFlags);
      }
   }
}
