/*
 * Captures an activity and a string so a no-argument callback can later hand that string to one of
 * two MainActivity handlers.
 */
package wallet.app;

import functions.ActionCallback;

public final class ActivityStringThunk implements ActionCallback {
  // Selects which call invoke() makes.
  public final int kind;
  public final MainActivity activity;
  public final String text;

  public ActivityStringThunk(MainActivity activity, String text, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.text = text;
  }

  @Override
  public final Object invoke() {
      String value;
      // Only kind 0 reaches onTextChosen; every other value, not just 1, calls oneScreenText, and
      // the stored text is passed unchanged either way.
      switch (this.kind) {
          case 0:
              value = this.text;
              return MainActivity.onTextChosen(this.activity, value);
          default:
              value = this.text;
              return MainActivity.oneScreenText(this.activity, value);
      }
   }
}
