/*
 * Packs eleven one-argument callbacks into a single class. The constructor stores a mode and two
 * captured values. `invoke` then casts its argument and both values to the types that mode's
 * target expects, and returns that target's result. Because the fields are final, an instance
 * always calls the same target with the same pair.
 */
package wallet.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import xts.node.Token;
import xts.sign.SignRequest;
import xts.vault.AddressBook;
import xts.vault.Vault;

/** One-argument handlers over two stored values, chosen by mode. */
public final class ActionHandler1 implements m3.c_2 {
    /**
     * Picks the branch in `invoke`. Values 0 through 9 have their own branch. Every other value,
     * negatives included, falls through to `XtsApp.lookupString`.
     */
    public final int mode;
    public final Object first;
    public final Object second;

    /**
     * The pair must fit the casts of the chosen mode. Mode 8, for example, needs an `AddressBook`
     * first and a `Vault` second, or `invoke` throws `ClassCastException`.
     */
    public ActionHandler1(Object first, int mode, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object o) {
        switch (mode) {
            case 0:
                m1.F_2 call = (m1.F_2) o;
                return HomeKt.handleAction((Action) first, (s0.X_2) second, call);
            case 1:
                K0.c_2 patch = (K0.c_2) o;
                return PhotoEditorKt$PhotoEditor$1$3$1.onEditorEvent((s0.I0_2) first, (s0.X_2) second, patch);
            case 2:
                // `intValue` unboxes the argument, so a null index throws `NullPointerException`.
                // Mode 5 unboxes the same way.
                int index = ((Integer)o).intValue();
                return AddWalletKt.onKindOptionPicked( (m3.c_2) first,
                                                       (ArrayList) second,
                                                       index);
            case 3:
                Token tk = (Token) o;
                return MainActivity.walletTokenAction((Vault.Wallet) first, (C0.v_2) second, tk);
            case 4:
                s0.F_2 scope = (s0.F_2) o;
                return MessagesKt.viewDisposeEffect((android.view.View) first, (s0.X_2) second, scope);
            case 5:
                int key = ((Integer) o).intValue();
                return MessagesKt.chatPhotoChoice((PhotoChoice) first, (s0.X_2) second, key);
            case 6:
                String s = (String)o;
                return PoolsScreenKt.onAmmFound((m3.c_2) first, (s0.X_2)second, s);
            case 7:
                s0.F_2 disposable = (s0.F_2) o;
                return QrScanKt.disposeEffect((ExecutorService) first, (s0.X_2) second, disposable);
            case 8:
                String address = (String)o;
                return SignScreensKt.resolveContactName((AddressBook) first, (Vault) second, address);
            case 9:
                String hash = (String) o;
                return SignScreensKt.onHashSigned((SignRequest) first, (Vault.Wallet) second, hash);
            default:
                String key2 = (String)o;
                return XtsApp.lookupString((HashMap) first, (XtsApp) second, key2);
        }
    }
}
