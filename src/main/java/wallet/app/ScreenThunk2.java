/*
 * Binds a wallet action and a screen so a no-argument callback can trigger one of five
 * MainActivity navigation calls for that screen.
 */
package wallet.app;

import functions.ActionCallback;
import functions.ValueAction;

public final class ScreenThunk2 implements ActionCallback {
  // Selects which call invoke() makes.
  public final int kind;
  public final ValueAction wallet;
  public final Screen screen;

  public ScreenThunk2(ValueAction wallet, Screen screen, int kind) {
    this.kind = kind;
    this.wallet = wallet;
    this.screen = screen;
  }

  @Override
  public final Object invoke() {
     // Kinds 0 to 3 map in order to openScreenAction, onScreenChosen, openScreen and
     // onScreenSelect. Kind 4 and any other value call showScreen.
     switch (this.kind) {
        case 0:
           return MainActivity.openScreenAction(this.wallet, this.screen);
        case 1:
           return MainActivity.onScreenChosen(this.wallet, this.screen);
        case 2:
           return MainActivity.openScreen(this.wallet, this.screen);
        case 3:
           return MainActivity.onScreenSelect(this.wallet, this.screen);
        default:
           return MainActivity.showScreen(this.wallet, this.screen);
     }
   }
}
