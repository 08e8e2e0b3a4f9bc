/*
 * Stores six arguments for a composable row or sheet and replays them with a Composer and change
 * flags. Two layouts share the fields: the add-wallet screens keep a Vault in first and a second
 * ActionCallback in third, while the setting row keeps Strings in both.
 */
package wallet.app;

import functions.ActionCallback;
import functions.BinaryFunction;
import functions.ValueAction;

import runtime.Composer;

import xts.vault.Vault;

public final class ScreenActionFunction2 implements BinaryFunction {
  // Selects which call invoke() makes.
  public final int kind;
  public final Object first;
  public final ActionCallback second;
  public final Object third;
  public final ValueAction fourth;
  public final int xPos;
  public final int yPos;

  /**
   * Always builds kind 2 for UiKt.settingRow. The ValueAction goes to fourth and the trailing
   * ActionCallback to second, the reverse of their parameter order.
   */
  public ScreenActionFunction2(String value, ValueAction action, String message, ActionCallback after, int xPos, int yPos) {
    this.kind = 2;
    this.first = value;
    this.second = after;
    this.third = message;
    this.fourth = action;
    this.xPos = xPos;
    this.yPos = yPos;
  }

  /**
   * Callers must pass 0 or 1 here. Any other value routes to settingRow, which casts first and
   * third to String and would throw on a Vault.
   */
  public ScreenActionFunction2(Vault vault, ActionCallback action, ActionCallback otherAction, ValueAction callback, int xPos, int yPos, int kind) {
    this.kind = kind;
    this.first = vault;
    this.second = action;
    this.third = otherAction;
    this.fourth = callback;
    this.xPos = xPos;
    this.yPos = yPos;
  }

  @Override
  public final Object invoke(Object composer, Object changed) {
      switch (this.kind) {
          case 0:
             return AddWalletKt.addWalletContent((Vault)this.first, this.second, (ActionCallback)this.third, this.fourth, this.xPos, this.yPos, (Composer)composer, (Integer)changed);
          case 1:
              return AddWalletKt.addWalletSheet((Vault)this.first, this.second, (ActionCallback)this.third, this.fourth, this.xPos, this.yPos, (Composer)composer, (Integer)changed);
          default:
             // settingRow receives the stored values back in the order the first constructor took
             // them: value, action, message, after.
             return UiKt.settingRow((String)this.first, this.fourth, (String)this.third, this.second, this.xPos, this.yPos, (Composer)composer, (Integer)changed);
      }
   }
}
