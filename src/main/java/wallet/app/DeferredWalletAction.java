/*
 * Captures the arguments of one of ten no-argument screen callbacks and runs that callback when
 * invoke is called. Three constructors fix branch at 1, 7 and 2, and the other three take it from
 * the caller. Fields are reused across branches with different types, so where a constructor
 * stores each value must match the casts in the matching case of invoke. A mismatch only shows up
 * at invoke time as a ClassCastException.
 */
package wallet.app;

import java.util.List;

import xts.vault.AddressBook;
import xts.vault.FileVault;
import xts.vault.Vault;

public final class DeferredWalletAction implements m3.a_2 {
    // Selects which screen callback this instance forwards to; the untyped fields hold that callback's arguments.
    public final int branch;
    public final Object first;
    /**
     * callbacks and state are handed to every branch, though at different argument positions.
     */
    public final s0.X_2 callbacks;
    public final Object second;
    public final Object third;
    public final s0.X_2 state;
    public final Object fourth;

    public DeferredWalletAction(D3.c_2 scope, s0.X_2 stateHolder, C0.v_2 value, C0.v_2 value2, s0.X_2 stateHolder2, s0.X_2 stateHolder3) {
        this.branch = 1;
        this.first = scope;
        this.callbacks = stateHolder;
        this.second = value;
        this.third = value2;
        this.state = stateHolder2;
        this.fourth = stateHolder3;
    }

    /**
     * This layout matches the casts in cases 0 and 3: first is a callback or a List, second a Held
     * or a D3.c_2, and third, taken from the last object, a state holder or an m3.c_2.
     */
    public DeferredWalletAction(Object obj, Object obj2, s0.X_2 stateHolder, s0.X_2 stateHolder2, s0.X_2 stateHolder3, Object obj3, int i) {
        this.branch = i;
        this.first = obj;
        this.second = obj2;
        this.callbacks = stateHolder;
        this.state = stateHolder2;
        this.fourth = stateHolder3;
        this.third = obj3;
    }

    /**
     * This layout fits cases 6, 8 and the default: second is typed String, and third carries a
     * Long, a Vault.MessagingPayer or a state holder depending on the branch.
     */
    public DeferredWalletAction(Object obj, String str, Object obj2, s0.X_2 stateHolder, s0.X_2 stateHolder2, s0.X_2 stateHolder3, int i) {
        this.branch = i;
        this.first = obj;
        this.second = str;
        this.third = obj2;
        this.callbacks = stateHolder;
        this.state = stateHolder2;
        this.fourth = stateHolder3;
    }

    /**
     * The two strings go into second and fourth and the callback into first, so that case 7 can
     * pass them to openVault in the order it expects.
     */
    public DeferredWalletAction(String str, String str2, FileVault vault, m3.a_2 callback, s0.X_2 stateHolder, s0.X_2 stateHolder2) {
        this.branch = 7;
        this.second = str;
        this.fourth = str2;
        this.third = vault;
        this.first = callback;
        this.callbacks = stateHolder;
        this.state = stateHolder2;
    }

    /**
     * This layout fits cases 4 and 5, where the three leading holders come first and first carries
     * an s0.U_2 or an m3.c_2.
     */
    public DeferredWalletAction(s0.X_2 stateHolder, s0.X_2 stateHolder2, s0.X_2 stateHolder3, Object obj, s0.X_2 stateHolder4, Object obj2, int i) {
        this.branch = i;
        this.callbacks = stateHolder;
        this.state = stateHolder2;
        this.fourth = stateHolder3;
        this.first = obj;
        this.third = stateHolder4;
        this.second = obj2;
    }

    /**
     * The wallet goes into first and the five holders fill every other slot, so case 2 can pass
     * six values.
     */
    public DeferredWalletAction(Vault.Wallet wallet, s0.X_2 stateHolder, s0.X_2 stateHolder2, s0.X_2 stateHolder3, s0.X_2 stateHolder4, s0.X_2 stateHolder5) {
        this.branch = 2;
        this.first = wallet;
        this.callbacks = stateHolder;
        this.state = stateHolder2;
        this.fourth = stateHolder3;
        this.third = stateHolder4;
        this.second = stateHolder5;
    }

    @Override // m3.a_2
    public final Object invoke() {
        switch (this.branch) {
            case 0:
                return AddWalletKt.onImportBack((m3.a_2) this.first, (Held) this.second, this.callbacks, this.state, (s0.X_2) this.fourth, (s0.X_2) this.third);
            case 1:
                return DeviceCheckScreenKt.onSendClick((D3.c_2) this.first, this.callbacks, (C0.v_2) this.second, (C0.v_2) this.third, this.state, (s0.X_2) this.fourth);
            case 2:
                return MessagesKt.selectMessagingWallet((Vault.Wallet) this.first, this.callbacks, this.state, (s0.X_2) this.fourth, (s0.X_2) this.third, (s0.X_2) this.second);
            case 3:
                return MessagesKt.onSendMessages((List) this.first, (D3.c_2) this.second, this.callbacks, this.state, (s0.X_2) this.fourth, (m3.c_2) this.third);
            case 4:
                return PhotoEditorKt.finishStroke(this.callbacks, this.state, (s0.X_2) this.fourth, (s0.U_2) this.first, (s0.X_2) this.third, (C0.v_2) this.second);
            case 5:
                return PoolsScreenKt.startFind(this.callbacks, this.state, (s0.X_2) this.fourth, (m3.c_2) this.first, (s0.X_2) this.third, (s0.X_2) this.second);
            case 6:
                return SendScreenKt.addToAddressBook((AddressBook) this.first, (String) this.second, (Long) this.third, this.callbacks, this.state, (s0.X_2) this.fourth);
            case 7:
                return VaultScreenKt.openVault((String) this.second, (String) this.fourth, (FileVault) this.third, (m3.a_2) this.first, this.callbacks, this.state);
            case 8:
                return WalletScreensKt.setMessagingPayer((Vault) this.first, (String) this.second, (Vault.MessagingPayer) this.third, this.callbacks, this.state, (s0.X_2) this.fourth);
            // Reached for branch 9 and for any other value given to the constructors that take
            // branch as a parameter.
            default:
                return WalletScreensKt.renameWallet((Vault) this.first, (String) this.second, this.callbacks, this.state, (s0.X_2) this.fourth, (s0.X_2) this.third);
        }
    }
}
