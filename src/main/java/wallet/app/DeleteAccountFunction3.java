/*
 * Stores the many arguments of two large card-scoped screens, delete-account content and the NFT
 * detail page, so they can run later as a three-argument function of scope, composer and change
 * flags. The constructor picked sets kind: the first builds kind 0 and the second kind 1, and
 * neither takes kind as a parameter. The Object-typed fields payload and extra hold differently
 * typed values under each constructor, and invoke() casts them back by kind. Because kind comes
 * only from the constructor, those casts always match what that constructor stored.
 */
package wallet.app;

import java.util.ArrayList;

import coroutines.CoroutineContext;
import functions.ActionCallback;
import functions.Combiner3;
import layout.CardScope;
import runtime.Composer;
import runtime.StateHolder;

import xts.tx.Nfts;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class DeleteAccountFunction3 implements Combiner3 {
  // Selects which call invoke() makes.
  public final int kind;
  public final Vault vault;
  public final AddressBook addressBook;
  public final String text;
  /**
   * Holds a CoroutineContext under kind 0 and an Nfts.Nft under kind 1.
   */
  public final Object payload;
  public final Vault.Wallet wallet;
  public final StateHolder state;
  public final ActionCallback action;
  /**
   * extra holds a StateHolder under kind 0 and an ArrayList under kind 1. stateF is the last
   * StateHolder argument of either constructor.
   */
  public final StateHolder stateA; public final StateHolder stateB; public final StateHolder stateC; public final StateHolder stateD; public final StateHolder stateE; public final StateHolder stateF; public final Object extra;

  /**
   * Builds kind 0 for deleteAccountContent, keeping the context in payload and the final
   * StateHolder in extra.
   */
  public DeleteAccountFunction3(Vault vault, AddressBook addressBook, String text, CoroutineContext context, Vault.Wallet wallet, StateHolder state, ActionCallback action, StateHolder stateA, StateHolder stateB, StateHolder stateC, StateHolder stateD, StateHolder stateE, StateHolder stateF, StateHolder extra) {
    this.kind = 0;
    this.vault = vault;
    this.addressBook = addressBook;
    this.text = text;
    this.payload = context;
    this.wallet = wallet;
    this.state = state;
    this.action = action;
    this.stateA = stateA;
    this.stateB = stateB;
    this.stateC = stateC;
    this.stateD = stateD;
    this.stateE = stateE;
    this.stateF = stateF;
    this.extra = extra;
  }

  /**
   * Builds kind 1 for renderNftDetailPage, putting the NFT into payload and the list into extra.
   * text arrives late in the parameter list but fills the same text field.
   */
  public DeleteAccountFunction3(Vault vault, AddressBook addressBook, Vault.Wallet wallet, Nfts.Nft nft, ArrayList list, StateHolder state, ActionCallback action, StateHolder stateA, StateHolder stateB, StateHolder stateC, StateHolder stateD, StateHolder stateE, String text, StateHolder stateF) {
    this.kind = 1;
    this.vault = vault;
    this.addressBook = addressBook;
    this.wallet = wallet;
    this.payload = nft;
    this.extra = list;
    this.state = state;
    this.action = action;
    this.stateA = stateA;
    this.stateB = stateB;
    this.stateC = stateC;
    this.stateD = stateD;
    this.stateE = stateE;
    this.text = text;
    this.stateF = stateF;
  }

  @Override
  public final Object invoke(Object scope, Object composer, Object changed) {
      int selected = this.kind;
      CardScope cardScope = (CardScope)scope;
      Composer currentComposer = (Composer)composer;
      int changedFlags;
      // Only kind 0 is the delete-account branch; any other value, which the constructors only
      // ever set to 1, renders the NFT detail page. The scope and composer casts run before the
      // switch, so a wrong scope type fails whatever the kind.
      switch (selected) {
          case 0:
              changedFlags = (Integer)changed;
              CoroutineContext context = (CoroutineContext) this.payload;
              StateHolder lastState = this.stateF;
             StateHolder extraState = (StateHolder)this.extra;
             // lastState and extraState become the 13th and 14th arguments, ahead of scope,
             // composer and flags.
             return DeleteAccountScreenKt.deleteAccountContent(this.vault, this.addressBook, this.text, context, this.wallet, this.state, this.action, this.stateA, this.stateB, this.stateC, this.stateD, this.stateE, lastState, extraState, cardScope, currentComposer, changedFlags);
          default:
              changedFlags = (Integer)changed;
              ArrayList list = (ArrayList) this.extra;
             String message = this.text;
             StateHolder finalState = this.stateF;
             // The argument order mirrors the second constructor's parameter order, with message
             // (text) placed after stateE and before finalState.
             return NftScreenKt.renderNftDetailPage(this.vault, this.addressBook, this.wallet, (Nfts.Nft) this.payload, list, this.state, this.action, this.stateA, this.stateB, this.stateC, this.stateD, this.stateE, message, finalState, cardScope, currentComposer, changedFlags);
      }
   }
}
