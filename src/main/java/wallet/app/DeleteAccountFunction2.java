/*
 * Holds the arguments for a composable screen (vault, address book, text, callback and an index)
 * so a Composer can run it later as a two-argument function. invoke(composer, changed) casts the
 * first argument to Composer and unboxes the second as the change flags. It then passes them,
 * after the five stored values, to one of nine screen functions. The delete-account, escrow, NFT
 * and sign screens all take this same argument list, so one holder covers them all and kind
 * decides which screen draws.
 */
package wallet.app;

import functions.ActionCallback;
import functions.BinaryFunction;
import runtime.Composer;

import xts.vault.AddressBook;
import xts.vault.Vault;

public final class DeleteAccountFunction2 implements BinaryFunction {
  // Selects which call invoke() makes.
  public final int kind;
  public final Vault vault;
  public final AddressBook addressBook;
  public final String text;
  public final ActionCallback action;
  /**
   * Passed through untouched to whichever screen function runs; this class never reads or changes
   * it.
   */
  public final int index;

  public DeleteAccountFunction2(Vault vault, AddressBook addressBook, String text, ActionCallback action, int index, int kind) {
    this.kind = kind;
    this.vault = vault;
    this.addressBook = addressBook;
    this.text = text;
    this.action = action;
    this.index = index;
  }

  @Override
  public final Object invoke(Object composer, Object changed) {
      // changed must be a non-null Integer, since a null unboxes to a NullPointerException before
      // any screen runs. Kind 0 is the delete-account screen, 1 and 2 escrows, 3 to 5 NFT and 6
      // and 7 sign. Kind 8 and all other values reach recomposeSignRequestPage.
      switch (this.kind) {
          case 0:
              return DeleteAccountScreenKt.deleteAccountScreen(this.vault, this.addressBook, this.text, this.action, this.index, (Composer)composer, (Integer)changed);
          case 1:
              return EscrowsScreenKt.EscrowsScreenComposable(this.vault, this.addressBook, this.text, this.action, this.index, (Composer)composer, (Integer)changed);
          case 2:
              return EscrowsScreenKt.EscrowsScreenRefresh(this.vault, this.addressBook, this.text, this.action, this.index, (Composer)composer, (Integer)changed);
          case 3:
              return NftScreenKt.renderNftScreen(this.vault, this.addressBook, this.text, this.action, this.index, (Composer)composer, (Integer)changed);
          case 4:
             return NftScreenKt.renderNftScreenForOffer(this.vault, this.addressBook, this.text, this.action, this.index, (Composer)composer, (Integer)changed);
          case 5:
             return NftScreenKt.renderNftScreenWithDefaults(this.vault, this.addressBook, this.text, this.action, this.index, (Composer)composer, (Integer)changed);
          case 6:
              return SignScreensKt.recomposeSignRequest(this.vault, this.addressBook, this.text, this.action, this.index, (Composer)composer, (Integer)changed);
          case 7:
              return SignScreensKt.recomposeSignRequestScreen(this.vault, this.addressBook, this.text, this.action, this.index, (Composer)composer, (Integer)changed);
          default:
             return SignScreensKt.recomposeSignRequestPage(this.vault, this.addressBook, this.text, this.action, this.index, (Composer)composer, (Integer)changed);
      }
   }
}
