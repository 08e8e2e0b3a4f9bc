/*
 * Pairs an Android Context with a string so a no-argument callback can deliver that text to one of
 * eight screen handlers. Two constructors take the context and text in opposite orders but set the
 * same fields, so which one a caller uses has no effect on invoke().
 */
package wallet.app;

import android.content.Context;

import functions.ActionCallback;

public final class ContextStringThunk implements ActionCallback {
  // Selects which call invoke() makes.
  public final int kind;
  public final Context context;
  public final String text;

  public ContextStringThunk(Context context, String text, int kind) {
    this.kind = kind;
    this.context = context;
    this.text = text;
  }

  /**
   * Gives the same result as the other constructor; only the parameter order differs.
   */
  public ContextStringThunk(String text, Context context, int kind) {
    this.kind = kind;
    this.text = text;
    this.context = context;
  }

  @Override
  public final Object invoke() {
      String value;
      // Kind 0 goes to home, 1 to kit, 2 and 3 to messages, 4 to money, 5 to ui and 6 to vault.
      // Kind 7 and any other value fall through to the worth screen handler.
      switch (this.kind) {
          case 0:
              value = this.text;
              return HomeKt.handleHomeText(this.context, value);
          case 1:
             return KitKt.handleKitText(this.context, this.text);
          case 2:
              value = this.text;
              return MessagesKt.handleMessageText(this.context, value);
          case 3:
              value = this.text;
              return MessagesKt.handleChatText(this.context, value);
          case 4:
             return MoneyKt.handleMoneyText(this.context, this.text);
          case 5:
             return UiKt.handleUiText(this.context, this.text);
          case 6:
              value = this.text;
              return VaultScreenKt.handleVaultText(this.context, value);
          default:
             return WorthScreenKt.handleWorthText(this.context, this.text);
      }
   }
}
