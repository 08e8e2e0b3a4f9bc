/*
 * Three-argument callback that builds either the create-pool form (kind 0) or the token screen
 * (kind 1) inside a card scope. Each constructor sets kind itself and fills all nineteen other
 * fields. Many fields are shared between the two screens with different types: one slot holds a
 * PoolAsset or an AddressBook, another a List or a String. invoke first casts the scope and the
 * composer argument, then recasts each shared slot for the selected screen. It forwards everything
 * to one builder call, appending the scope and both composition values at the end.
 */
package wallet.app;

import java.util.List;

import functions.ActionCallback;
import functions.BinaryFunction;
import functions.Combiner3;
import functions.PairConsumer;
import layout.CardScope;
import runtime.StateHolder;

import xts.node.PoolAsset;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class PoolOrTokenScreen implements Combiner3 {
   // Selects which screen is built.
   public final int kind;
   /**
    * Holds the base PoolAsset for kind 0 and the AddressBook for kind 1.
    */
   public final Object $bookOrBaseAsset;
   public final String $currency;
   /**
    * Holds the quote PoolAsset for kind 0 and a String for kind 1.
    */
   public final Object $textOrQuoteAsset;
   /**
    * Holds the List of assets for kind 0 and a second String for kind 1.
    */
   public final Object $textOrAssets;
   public final Vault.Wallet $wallet;
   /**
    * Holds a StateHolder for kind 0; for kind 1 it holds the PairConsumer passed as onAddAccount.
    */
   public final Object $busy$delegate;
   public final Vault $vault;
   /**
    * Holds a StateHolder for kind 0 and the focus String for kind 1.
    */
   public final Object $onFocusLost;
   public final ActionCallback $columnScope;
   public final StateHolder $hold;
   /**
    * Holds a StateHolder for kind 0 and an ActionCallback for kind 1.
    */
   public final Object $pool;
   public final StateHolder $holds$delegate;
   public final StateHolder $tokens$delegate;
   public final StateHolder $version$delegate;
   public final StateHolder $error$delegate;
   public final StateHolder $balances$delegate;
   /**
    * Holds a StateHolder for kind 0 and a BinaryFunction for kind 1.
    */
   public final Object $callbackOrState;
   /**
    * Holds a StateHolder for kind 0 and an ActionCallback for kind 1.
    */
   public final Object $actionOrState;
   public final StateHolder $extra$delegate;

   /**
    * Parameters appear in exactly the order buildPoolForm receives them in invoke, so adding a
    * builder argument means changing both in step.
    */
   public PoolOrTokenScreen(Vault.Wallet wallet, PoolAsset baseAsset, PoolAsset quoteAsset, List assets, Vault vault, String currency, StateHolder hold, ActionCallback columnScope, StateHolder holds, StateHolder tokens, StateHolder version, StateHolder error, StateHolder balances, StateHolder extra, StateHolder busy, StateHolder focus, StateHolder pool, StateHolder callbackState, StateHolder actionState) {
      this.kind = 0;
      this.$wallet = wallet;
      this.$bookOrBaseAsset = baseAsset;
      this.$textOrQuoteAsset = quoteAsset;
      this.$textOrAssets = assets;
      this.$vault = vault;
      this.$currency = currency;
      this.$hold = hold;
      this.$columnScope = columnScope;
      this.$holds$delegate = holds;
      this.$tokens$delegate = tokens;
      this.$version$delegate = version;
      this.$error$delegate = error;
      this.$balances$delegate = balances;
      this.$extra$delegate = extra;
      this.$busy$delegate = busy;
      this.$onFocusLost = focus;
      this.$pool = pool;
      this.$callbackOrState = callbackState;
      this.$actionOrState = actionState;
   }

   /**
    * Parameters appear in exactly the order showTokenScreen receives them in invoke, which differs
    * from both the field layout and the kind 0 constructor.
    */
   public PoolOrTokenScreen(AddressBook book, String currency, String text, String secondText, Vault.Wallet wallet, PairConsumer onAddAccount, Vault vault, String focusText, ActionCallback columnScope, StateHolder hold, ActionCallback pool, StateHolder holds, StateHolder tokens, StateHolder version, StateHolder error, StateHolder balances, BinaryFunction callback, ActionCallback action, StateHolder extra) {
      this.kind = 1;
      this.$bookOrBaseAsset = book;
      this.$currency = currency;
      this.$textOrQuoteAsset = text;
      this.$textOrAssets = secondText;
      this.$wallet = wallet;
      this.$busy$delegate = onAddAccount;
      this.$vault = vault;
      this.$onFocusLost = focusText;
      this.$columnScope = columnScope;
      this.$hold = hold;
      this.$pool = pool;
      this.$holds$delegate = holds;
      this.$tokens$delegate = tokens;
      this.$version$delegate = version;
      this.$error$delegate = error;
      this.$balances$delegate = balances;
      this.$callbackOrState = callback;
      this.$actionOrState = action;
      this.$extra$delegate = extra;
   }

   @Override
   public final Object invoke(Object scope, Object composer, Object changed) {
      int selected = this.kind;
      // The scope and composer casts run before the switch, so a wrong type fails before either
      // screen is chosen.
      CardScope cardScope = (CardScope)scope;
      s0.m_2 composerValue = (s0.m_2)composer;
      // Constructors only set 0 or 1, so the default branch is always the token screen.
      switch(selected) {
      case 0: {
         int changedFlags = (Integer)changed;
         Vault.Wallet wallet = this.$wallet;
         List assets = (List)this.$textOrAssets;
         StateHolder callbackState = (StateHolder)this.$callbackOrState;
         StateHolder actionState = (StateHolder)this.$actionOrState;
         // The scope and the two composition values come last, after the nineteen captured values.
         return CreatePoolScreenKt.buildPoolForm(wallet, (PoolAsset)this.$bookOrBaseAsset, (PoolAsset)this.$textOrQuoteAsset, assets, this.$vault, this.$currency, this.$hold, this.$columnScope, this.$holds$delegate, this.$tokens$delegate, this.$version$delegate, this.$error$delegate, this.$balances$delegate, this.$extra$delegate, (StateHolder)this.$busy$delegate, (StateHolder)this.$onFocusLost, (StateHolder)this.$pool, callbackState, actionState, cardScope, composerValue, changedFlags);
      }
      default: {
         int changedFlags = (Integer)changed;
         Vault.Wallet wallet = this.$wallet;
         ActionCallback action = (ActionCallback)this.$actionOrState;
         StateHolder extra = this.$extra$delegate;
         return TokenScreensKt.showTokenScreen((AddressBook)this.$bookOrBaseAsset, this.$currency, (String)this.$textOrQuoteAsset, (String)this.$textOrAssets, wallet, (PairConsumer)this.$busy$delegate, this.$vault, (String)this.$onFocusLost, this.$columnScope, this.$hold, (ActionCallback)this.$pool, this.$holds$delegate, this.$tokens$delegate, this.$version$delegate, this.$error$delegate, this.$balances$delegate, (BinaryFunction)this.$callbackOrState, action, extra, cardScope, composerValue, changedFlags);
      }
      }
   }
}
