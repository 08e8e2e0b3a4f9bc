/*
 * Defers eighteen no-argument actions. A constructor fills five untyped slots and a mode, and
 * `invoke` later casts the slots back to the parameter types of the target that mode selects. The
 * slot names are positions in this class, not the order in which a target receives its arguments:
 * each case reads the slots in its own order. Constructors that fix the mode lay out their
 * parameters so the slots line up with that case. The constructors that take a mode rely on the
 * caller to pick one whose casts fit.
 */
package wallet.app;

import android.content.Context;
import android.net.Uri;

import java.math.BigDecimal;
import java.util.List;

import m3.e_2;

import xts.node.PoolAsset;
import xts.tx.Pool;
import xts.vault.Vault;

/** No-argument callbacks over five stored values; mode selects the target and how the values are passed. */
public final class DeferredAction implements m3.a_2 {
    /**
     * Values 0 through 16 have their own branch. 17 and any other value reach the default, which
     * calls `onVaultItemClick`.
     */
    public final int mode;
    public final Object fifth;
    public final Object third;
    public final Object fourth;
    public final Object first;
    public final Object second;

    /**
     * Types `first`, `second` and `third` as `s0.X_2`. This fits cases that read those three slots
     * that way, such as 0, 14, 15 and the default.
     */
    public DeferredAction(Object fifth, Object fourth, s0.X_2 first, s0.X_2 second, s0.X_2 third, int mode) {
        this.mode = mode;
        this.fifth = fifth;
        this.fourth = fourth;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Only `first` is typed here. A mode that does not match the slot contents shows up only as a
     * `ClassCastException` when `invoke` runs, not at construction.
     */
    public DeferredAction(Object fifth, Object second, Object third, Object fourth, s0.X_2 first, int mode) {
        this.mode = mode;
        this.fifth = fifth;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.first = first;
    }

    public DeferredAction(y3.A_2 fifth, s0.X_2 first, m3.c_2 fourth, s0.X_2 second, s0.X_2 third) {
        mode = 7;
        this.fifth = fifth;
        this.first = first;
        this.fourth = fourth;
        this.second = second;
        this.third = third;
    }

    public DeferredAction(s0.X_2 first, s0.X_2 second, s0.X_2 third, e_2 fifth, Vault.Wallet fourth) {
        mode = 9;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fifth = fifth;
        this.fourth = fourth;
    }

    /**
     * Slots are shuffled on the way in. The fourth parameter lands in `second`, the `Uri` passed
     * as `second` lands in `third`, and the third parameter lands in `fourth`. Case 6 reads them
     * back in that slot order, so `chatPhotoPicker` receives its five arguments in exactly the
     * order this constructor took them.
     */
    public DeferredAction(s0.X_2 first, Context fifth, d.h_2 fourth, Uri second, d.h_2 third) {
        mode = 6;
        this.first = first;
        this.fifth = fifth;
        this.second = fourth;
        this.third = second;
        this.fourth = third;
    }

    public DeferredAction(s0.X_2 first, s0.X_2 second, s0.X_2 third, s0.X_2 fourth, s0.X_2 fifth) {
        mode = 1;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * The typed `first`, `second` and `third` fit cases such as 8 and 10. Those cases read these
     * three slots as `s0.X_2` and take `fifth` and `fourth` as other types.
     */
    public DeferredAction(s0.X_2 first, s0.X_2 second, Object fifth, Object fourth, s0.X_2 third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.fifth = fifth;
        this.fourth = fourth;
        this.third = third;
    }

    /**
     * Every slot is untyped, so nothing catches a wrong pairing until `invoke`. Case 2, for
     * instance, needs `first` and `second` to be Strings and `third` and `fourth` to be `m3.c_2`.
     */
    public DeferredAction(Object fifth, Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.fifth = fifth;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public DeferredAction(y3.A_2 fifth, s0.X_2 first, Context third, d.h_2 fourth, s0.X_2 second) {
        mode = 16;
        this.fifth = fifth;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
        this.second = second;
    }

    /**
     * Mode 5 keeps the amount in `fifth` and the pool and asset in `third` and `fourth`.
     * `fillLpFromAmount` reads them back in the same order the parameters arrive.
     */
    public DeferredAction(BigDecimal fifth, Pool third, PoolAsset fourth, s0.X_2 first, s0.X_2 second) {
        mode = 5;
        this.fifth = fifth;
        this.third = third;
        this.fourth = fourth;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                return AddWalletKt.onAccountNumberConfirmed((Held) fifth, (s0.X_2) first, (s0.X_2) second,
                        (s0.X_2) third, (s0.X_2) fourth);
            case 1:
                return AddWalletKt.onKindChosen((s0.X_2) first, (s0.X_2) second, (s0.X_2) third,
                        (s0.X_2) fourth, (s0.X_2) fifth);
            case 2:
                return BioKt.unlockWallet((androidx.fragment.app.z) fifth, (String) first, (String) second,
                        (m3.c_2) third, (m3.c_2) fourth);
            case 3:
                return DeviceCheckScreenKt.onVaultClick((D3.c_2) fifth, (s0.X_2) first,
                        (s0.X_2) second, (s0.X_2) third, (Context) fourth);
            case 4:
                return HomeKt.onHomeAction((D3.c_2) fifth, (s0.X_2) first,
                        (s0.X_2) second, (String) third, (m3.a_2) fourth);
            case 5:
                return LiquidityScreenKt.fillLpFromAmount((BigDecimal) fifth, (Pool) third,
                        (PoolAsset) fourth, (s0.X_2) first, (s0.X_2) second);
            case 6:
                return MessagesKt.chatPhotoPicker((s0.X_2) first, (Context) fifth,
                        (d.h_2) second, (Uri) third,
                        (d.h_2) fourth);
            case 7:
                return MessagesKt.sendNewMessage((y3.A_2) fifth, (s0.X_2) first,
                        (m3.c_2) fourth, (s0.X_2) second, (s0.X_2) third);
            case 8:
                return MessagesKt.newGroupWithState((s0.X_2) first, (s0.X_2) second,
                        (m3.c_2) fifth, (C0.v_2) fourth,
                        (s0.X_2) third);
            case 9:
                return MessagesKt.approveBoxSection((s0.X_2) first, (s0.X_2) second,
                        (s0.X_2) third, (e_2) fifth, (Vault.Wallet) fourth);
            case 10:
                return MessagesKt.moveOutPhotoHandler((s0.X_2) first, (s0.X_2) second, (Vault.Wallet) fifth, (Context) fourth, (s0.X_2) third);
            case 11:
                return MoneyKt.shareRequestText((Context) fifth, (String) second, (String) third, (Vault.Wallet) fourth, (s0.X_2) first);
            case 12:
                return SecretEntryKt.acceptSuggestion((String) fifth, (C0.y_2) second, (List) third, (s0.U_2) fourth, (s0.X_2) first);
            case 13:
                // This is the only case that passes `fifth` without a cast, so any object stored
                // there is accepted.
                return SignScreensKt.onRequestResolved(fifth, (m3.a_2) fourth, (s0.X_2) first, (s0.X_2) second,
                        (s0.X_2) third);
            case 14:
                return UiKt.onSubmitPin((e_2) fifth, (s0.X_2) first, (s0.X_2) second,
                        (s0.X_2) third, (s0.X_2) fourth);
            case 15:
                return UpdaterKt.checkForUpdates((y3.A_2) fifth, (s0.X_2) first,
                        (s0.X_2) second, (s0.X_2) third, (s0.X_2) fourth);
            case 16:
                return VaultScreenKt.launchPicker((y3.A_2) fifth, (s0.X_2) first,
                        (Context) third, (d.h_2) fourth, (s0.X_2) second);
            default:
                return WalletScreensKt.onVaultItemClick((Vault) fifth, (String) fourth,
                        (s0.X_2) first, (s0.X_2) second, (s0.X_2) third);
        }
    }
}
