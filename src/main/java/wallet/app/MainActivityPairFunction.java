/*
 * Turns a choice of two values into a MainActivity call that also receives the stored wallet
 * action and screen. The type of the two arguments depends on kind.
 */
package wallet.app;

import functions.BinaryFunction;
import functions.ValueAction;

import xts.node.PoolAsset;

public final class MainActivityPairFunction implements BinaryFunction {
  // Selects which call invoke() makes.
  public final int kind;
  public final ValueAction wallet;
  public final Screen screen;

  public MainActivityPairFunction(ValueAction wallet, Screen screen, int kind) {
    this.kind = kind;
    this.wallet = wallet;
    this.screen = screen;
  }

  @Override
  public final Object invoke(Object first, Object second) {
     // Kind 0 expects two PoolAsset values and 1 a String and a Boolean; any other kind expects
     // two Strings. Other types throw ClassCastException at the cast.
     switch (this.kind) {
        case 0:
           return MainActivity.onPoolAssetsChosen(this.wallet, this.screen, (PoolAsset)first, (PoolAsset)second);
        case 1:
           return MainActivity.oneScreenAction(this.wallet, this.screen, (String)first, (Boolean)second);
        default:
           return MainActivity.onPairChosen(this.wallet, this.screen, (String)first, (String)second);
     }
   }
}
