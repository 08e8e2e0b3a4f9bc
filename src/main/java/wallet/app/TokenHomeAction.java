/*
 * Two-argument callback that renders a token amount through one of three composables. The amount,
 * decimals, padding and width are captured at construction. The String-issuer constructor fixes
 * kind 2. The Token constructor takes kind from its caller, and any value other than 0 or 1
 * reaches the default branch, which casts the stored Token to String and throws
 * ClassCastException.
 */
package wallet.app;

import functions.BinaryFunction;

import xts.node.Token;

public final class TokenHomeAction implements BinaryFunction {
   public final long $amount;
   public final int $decimals;
   // Selects which composable is called.
   public final int kind;
   /**
    * Holds a Token for kinds 0 and 1 and a String for kind 2.
    */
   public final Object $issuer;
   public final int $pad;
   public final int $width;

   public TokenHomeAction(String issuer, long amount, int decimals, int pad, int width) {
      this.kind = 2;
      this.$issuer = issuer;
      this.$amount = amount;
      this.$decimals = decimals;
      this.$pad = pad;
      this.$width = width;
   }

   /**
    * Takes decimals before amount, the reverse of the String constructor, so positional calls must
    * follow each signature exactly.
    */
   public TokenHomeAction(Token token, int decimals, long amount, int pad, int width, int kind) {
      this.kind = kind;
      this.$issuer = token;
      this.$decimals = decimals;
      this.$amount = amount;
      this.$pad = pad;
      this.$width = width;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      switch(this.kind) {
      case 0: {
         s0.m_2 composerValue = (s0.m_2)composer;
         int changedFlags = (Integer)changed;
         int pad = this.$pad;
         int width = this.$width;
         return HomeKt.homeTokenCard((Token)this.$issuer, this.$decimals, this.$amount, pad, width, composerValue, changedFlags);
      }
      case 1: {
         s0.m_2 composerValue = (s0.m_2)composer;
         int changedFlags = (Integer)changed;
         int pad = this.$pad;
         int width = this.$width;
         return HomeKt.homeTokenSummary((Token)this.$issuer, this.$decimals, this.$amount, pad, width, composerValue, changedFlags);
      }
      default: {
         s0.m_2 composerValue = (s0.m_2)composer;
         int changedFlags = (Integer)changed;
         int pad = this.$pad;
         int width = this.$width;
         // This branch passes amount before decimals, the reverse of the two Token branches above.
         return UiKt.homeTokenCast((String)this.$issuer, this.$amount, this.$decimals, pad, width, composerValue, changedFlags);
      }
      }
   }
}
