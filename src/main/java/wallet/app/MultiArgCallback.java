/*
 * Bundles a subject and six captured values for four one-argument handlers: kind 0 takes a scanned
 * String for the add-wallet flow, kind 1 an Integer pool option, kind 2 typed move text, and kind
 * 3 a picked Uri for a vault entry. Each constructor places its arguments into the generic slots
 * under its own layout. In every branch the handler receives the constructor arguments in their
 * declared order, with the callback argument appended.
 */
package wallet.app;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import xts.tx.Pool;
import xts.vault.FileVault;

/** One-argument callback with six or seven captured values; each constructor sets its own kind. */
public final class MultiArgCallback implements m3.c_2 {
    public final int kind;
    public final Object subject;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;

    public MultiArgCallback(Held subject, s0.X_2 first, s0.X_2 second,
            s0.X_2 third, s0.X_2 fourth, s0.X_2 fifth, s0.X_2 sixth) {
        this.kind = 0;
        this.subject = subject;
        this.first = first; this.second = second; this.third = third;
        this.fourth = fourth; this.fifth = fifth; this.sixth = sixth;
    }

    public MultiArgCallback(List subject, s0.X_2 first, s0.X_2 second,
            s0.X_2 third, Pool sixth, s0.X_2 fourth, s0.X_2 fifth) {
        this.kind = 1;
        this.subject = subject;
        this.first = first; this.second = second; this.third = third;
        // The Pool is stored in sixth even though it is the fifth constructor argument; invoke
        // passes sixth before fourth and fifth to restore that order.
        this.sixth = sixth; this.fourth = fourth; this.fifth = fifth;
    }

    public MultiArgCallback(y3.A_2 subject, s0.X_2 first, s0.X_2 second,
            s0.X_2 third, FileVault fifth, m3.a_2 sixth,
            s0.X_2 fourth) {
        this.kind = 2;
        this.subject = subject;
        this.first = first; this.second = second; this.third = third;
        this.fifth = fifth; this.sixth = sixth; this.fourth = fourth;
    }

    public MultiArgCallback(D3.c_2 subject, s0.X_2 first, Context context,
            FileVault vault, FileVault.Entry pickInto, s0.X_2 reg,
            s0.X_2 fv) {
        this.kind = 3;
        this.subject = subject;
        // In this layout second and third take the two trailing states, while fourth to sixth take
        // the Context, vault and entry that precede them in the parameter list.
        this.first = first; this.second = reg; this.third = fv;
        this.fourth = context; this.fifth = vault; this.sixth = pickInto;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 1: {
                // Unboxing requires a non-null Integer; a null argument throws
                // NullPointerException.
                final int countVal = (Integer) arg;
                return LiquidityScreenKt.onPoolOptionSelected((List) subject, first, second, third,
                        (Pool) sixth, (s0.X_2) fourth,
                        (s0.X_2) fifth, countVal);
            }
            case 2: {
                final String contents = (String) arg;
                return VaultMoveKt.onMoveTextEntered(
                        (y3.A_2) subject, first, second, third,
                        (FileVault) fifth,
                        (m3.a_2) sixth,
                        (s0.X_2) fourth, contents);
            }
            case 3: {
                final Uri result = (Uri) arg;
                return VaultScreenKt.fileActions(
                        (D3.c_2) subject, first,
                        (Context) fourth,
                        (FileVault) fifth,
                        (FileVault.Entry) sixth,
                        second, third, result);
            }
            case 0:
            default: {
                final String result = (String) arg;
                return AddWalletKt.onQrScanned((Held) subject, first, second, third,
                        (s0.X_2) fourth, (s0.X_2) fifth,
                        (s0.X_2) sixth, result);
            }
        }
    }
}
