/*
 * Holds three untyped values and a StateHolder and forwards them, with two call arguments, to a
 * result handler or a settings composable chosen by kind. Three constructors set the fields: a
 * general one taking kind, one always set to kind 2 and one always set to kind 0. The fields are
 * generic, so each case casts and orders them itself.
 */
package wallet.app;

import java.math.BigDecimal;

import functions.BinaryFunction;
import runtime.Composer;
import runtime.StateHolder;

import xts.node.PoolAsset;
import xts.tx.DeleteAccount;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class ThunkFunction2 implements BinaryFunction {
  // Selects which call invoke() makes.
  public final int kind;
  public final Object first;
  public final Object third;
  public final StateHolder state;
  public final Object second;

  public ThunkFunction2(Object first, Object third, StateHolder state, StateHolder second, int kind) {
    this.kind = kind;
    this.first = first;
    this.third = third;
    this.state = state;
    this.second = second;
  }

  /**
   * Always kind 2: the amount is stored in second and the asset in first, matching the casts in
   * that branch.
   */
  public ThunkFunction2(BigDecimal amount, PoolAsset asset, Vault.Wallet wallet, StateHolder state) {
    this.kind = 2;
    this.second = amount;
    this.first = asset;
    this.third = wallet;
    this.state = state;
  }

  /**
   * Always kind 0. All four values are StateHolders and reach onWalletResult in the order state,
   * second, first, third.
   */
  public ThunkFunction2(StateHolder state, StateHolder second, StateHolder first, StateHolder third) {
    this.kind = 0;
    this.state = state;
    this.second = second;
    this.first = first;
    this.third = third;
  }

  @Override
  public final Object invoke(Object value, Object other) {
      String text;
      // Kinds 1 and 2 read value as the success flag and other as the message; kind 0 reverses
      // that, reading value as text and other as a Boolean. Kind 3 and any other value run
      // settingsContent with a Composer and change flags.
      switch (this.kind) {
          case 0:
              text = (String)value;
              boolean flag = (Boolean)other;
              StateHolder firstState = (StateHolder)this.first;
              StateHolder thirdState = (StateHolder)this.third;
              return AddWalletKt.onWalletResult(this.state, (StateHolder) this.second, firstState, thirdState, text, flag);
          case 1:
              return DeleteAccountScreenKt.onDeleteResult((DeleteAccount.Plan)this.first, (AddressBook)this.third, this.state, (StateHolder)this.second, (Boolean)value, (String)other);
          case 2:
              return LiquidityScreenKt.onSingleDoneMessage((BigDecimal)this.second, (PoolAsset)this.first, (Vault.Wallet)this.third, this.state, (Boolean)value, (String)other);
          default:
              return MainActivity.settingsContent((MainActivity)this.first, (androidx.fragment.app.z)this.third, this.state, (StateHolder)this.second, (Composer)value, (Integer)other);
      }
   }
}
