/*
 * Captures a ValueAction and a Token so that a later no-argument call can run one of three token
 * handlers chosen by kind. Kinds 0 and 1 go to the home screen handlers. Any other kind, negative
 * included, goes to PoolsScreenKt.openTokenIssuer.
 */
package wallet.app;

import functions.ActionCallback;
import functions.ValueAction;

import xts.node.Token;

public final class HomeTokenThunk implements ActionCallback {
   // Selects which handler is called.
   public final int kind;
   public final ValueAction session;
   public final Token token;

   public HomeTokenThunk(ValueAction session, Token token, int kind) {
      this.kind = kind;
      this.session = session;
      this.token = token;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
      case 0:
         return HomeKt.homeTokenSelect(this.session, this.token);
      case 1:
         return HomeKt.homeTokenLabel(this.session, this.token);
      default:
         Token token = this.token;
         return PoolsScreenKt.openTokenIssuer(this.session, token);
      }
   }
}
