/*
 * No-argument callback that carries a boolean and two untyped slots to one of three toggle
 * handlers. The slots' types depend on kind. Kind 0 expects a StateHolder and an ActionScope, kind
 * 1 a SecretHolder and a Token, and any other kind a ContextHolder and a FileVault.Entry.
 */
package wallet.app;

import functions.ActionCallback;
import runtime.ActionScope;
import runtime.StateHolder;
import ui.ContextHolder;
import ui.SecretHolder;

import xts.node.Token;
import xts.vault.FileVault;

public final class VaultTokenThunk implements ActionCallback {
   // Selects which handler is called.
   public final int kind;
   public final boolean $checked;
   public final Object $alias$delegate;
   public final Object $it;

   public VaultTokenThunk(int kind, Object alias, Object it, boolean checked) {
      this.kind = kind;
      this.$checked = checked;
      this.$alias$delegate = alias;
      this.$it = it;
   }

   /**
    * Fixes kind 1, the TokenScreensKt handler, and stores the holder and token in the slots that
    * branch reads.
    */
   public VaultTokenThunk(SecretHolder holder, Token token, boolean checked) {
      this.kind = 1;
      this.$alias$delegate = holder;
      this.$it = token;
      this.$checked = checked;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
      case 0: {
         ActionScope scope = (ActionScope)this.$it;
         // Kind 0 and the default branch pass the flag first, whereas kind 1 passes it last.
         return HomeKt.homeTokenAction(this.$checked, (StateHolder)this.$alias$delegate, scope);
      }
      case 1: {
         boolean checked = this.$checked;
         return TokenScreensKt.setTokenChecked((SecretHolder)this.$alias$delegate, (Token)this.$it, checked);
      }
      default: {
         FileVault.Entry entry = (FileVault.Entry)this.$it;
         return VaultScreenKt.toggleEntrySelection(this.$checked, (ContextHolder)this.$alias$delegate, entry);
      }
      }
   }
}
