/*
 * Two-argument callback behind two MainActivity content functions: settingsPage and
 * oneScreenContent. Each constructor sets kind itself, so the constructor a caller picks decides
 * the branch. Several slots are shared by both branches with different types. One holds a Screen
 * or an ActionCallback, another a Vault.Wallet or an ActionCallback, and a third a BinaryFunction
 * or a ValueAction. invoke recasts each shared slot to the type its branch expects.
 */
package wallet.app;

import base.AnyFunction;
import functions.ActionCallback;
import functions.BinaryFunction;
import functions.ValueAction;

import xts.vault.Vault;

public final class MainScreenAction implements BinaryFunction {
   public final MainActivity $activity;
   public final ActionCallback $adView;
   /**
    * Holds a Screen when built by the kind 1 constructor and an ActionCallback when built by the
    * kind 0 constructor.
    */
   public final Object $screenOrAction;
   public final Object $walletOrAction;
   public final int $flags;
   public final ActionCallback $onModifiedRoutes;
   public final ValueAction $onNavigateUp;
   /**
    * Declared as AnyFunction so it can hold the BinaryFunction of kind 1 or the ValueAction of
    * kind 0.
    */
   public final AnyFunction $handler;
   public final ValueAction $poolsStore;
   // Selects which screen is composed.
   public final int kind;

   /**
    * Overload resolution separates this constructor from the kind 0 one, because its screen,
    * wallet and handler parameters have different types.
    */
   public MainScreenAction(MainActivity activity, Screen screen, Vault.Wallet wallet, ValueAction onNavigateUp, ActionCallback adView, ActionCallback onModifiedRoutes, ValueAction poolsStore, BinaryFunction handler, int flags) {
      this.kind = 1;
      this.$activity = activity;
      this.$screenOrAction = screen;
      this.$walletOrAction = wallet;
      this.$onNavigateUp = onNavigateUp;
      this.$adView = adView;
      this.$onModifiedRoutes = onModifiedRoutes;
      this.$poolsStore = poolsStore;
      this.$handler = handler;
      this.$flags = flags;
   }

   public MainScreenAction(MainActivity activity, ActionCallback adView, ValueAction onNavigateUp, ValueAction poolsStore, ActionCallback onModifiedRoutes, ActionCallback screenAction, ActionCallback walletAction, ValueAction handler, int flags) {
      this.kind = 0;
      this.$activity = activity;
      this.$adView = adView;
      this.$onNavigateUp = onNavigateUp;
      this.$poolsStore = poolsStore;
      this.$onModifiedRoutes = onModifiedRoutes;
      this.$screenOrAction = screenAction;
      this.$walletOrAction = walletAction;
      this.$handler = handler;
      this.$flags = flags;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      // Constructors only ever set 0 or 1, and kind is final, so the default branch is always the
      // kind 1 path.
      switch(this.kind) {
      case 0: {
         s0.m_2 composerValue = (s0.m_2)composer;
         int changedFlags = (Integer)changed;
         // This cast matches the ValueAction that the kind 0 constructor stored in the same slot.
         ValueAction handler = (ValueAction)this.$handler;
         int flags = this.$flags;
         return MainActivity.settingsPage(this.$activity, this.$adView, this.$onNavigateUp, this.$poolsStore, this.$onModifiedRoutes, (ActionCallback)this.$screenOrAction, (ActionCallback)this.$walletOrAction, handler, flags, composerValue, changedFlags);
      }
      default: {
         s0.m_2 composerValue = (s0.m_2)composer;
         int changedFlags = (Integer)changed;
         BinaryFunction handler = (BinaryFunction)this.$handler;
         int flags = this.$flags;
         return MainActivity.oneScreenContent(this.$activity, (Screen)this.$screenOrAction, (Vault.Wallet)this.$walletOrAction, this.$onNavigateUp, this.$adView, this.$onModifiedRoutes, this.$poolsStore, handler, flags, composerValue, changedFlags);
      }
      }
   }
}
