/*
 * Stores three untyped values and a kind code so that a no-argument invoke can run one of
 * twenty-eight screen actions. These span the vault, updater, signing, send, recurring, pools,
 * money, messages, main activity, home, history, escrows, pool creation, address book,
 * wallet-adding and photo editor code. Each branch casts first, second and third to the types its
 * target expects and passes them in that target's own order, which often differs from field order.
 * Kinds 0 to 26 are explicit, and the rest use the default.
 */
package wallet.app;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import m3.e_2;

import xts.node.Entry;
import xts.node.PoolAsset;
import xts.node.Token;
import xts.scan.Scanned;
import xts.vault.AddressBook;
import xts.vault.FileVault;
import xts.vault.Recurring;
import xts.vault.Vault;
import xts.vault.WalletSecret;

public final class ScreenDispatchLambda implements m3.a_2 {
    // Selects which screen callback invoke() forwards to.
    public final int kind;
    /**
     * These three fields have no fixed type; their meaning and the position they are passed in
     * depend entirely on kind.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * This constructor takes kind first and fixes third to s0.X_2, which suits the branches that
     * cast third to s0.X_2.
     */
    public ScreenDispatchLambda(final int kind, final Object first, final Object second, final s0.X_2 third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * This constructor takes third before second and kind last, and accepts any type for third.
     * For example, kinds 2 and 22 cast third to AddressBook.Contact and Recurring.Plan.
     */
    public ScreenDispatchLambda(final Object first, final Object third, final Object second, final int kind) {
        this.kind = kind;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        // Casts are checked only here, so a kind built with values of the wrong types fails with
        // ClassCastException when invoked, not when constructed.
        switch (this.kind) {
            default: {
                // Any kind outside 0 to 26, such as 27 or -1, reaches confirmDeleteEntry, with
                // first as the FileVault, third as its entry and second as the callback.
                return VaultScreenKt.confirmDeleteEntry((FileVault)this.first, (FileVault.Entry)this.third, (m3.a_2)this.second);
            }
            case 26: {
                return VaultMoveKt.openFilePicker((d.h_2)this.first, (s0.X_2)this.third, (s0.X_2)this.second);
            }
            case 25: {
                return UpdaterKt.installFile((File)this.first, (Context)this.second, (s0.X_2)this.third);
            }
            case 24: {
                // The target receives first, third, second, so the wallet stored in third is
                // passed ahead of the payment stored in second.
                return SignScreensKt.onPaymentWalletPicked((e_2)this.first, (Vault.Wallet)this.third, (Scanned.Payment)this.second);
            }
            case 23: {
                return SendScreenKt.startSend((Context)this.first, (s0.X_2)this.third, (s0.X_2)this.second);
            }
            case 22: {
                return RecurringScreenKt.skipPlan((Recurring)this.first, (Recurring.Plan)this.third, (s0.U_2)this.second);
            }
            case 21: {
                return PoolsScreenKt.onPoolStart((e_2)this.first, (PoolAsset)this.third, (PoolAsset)this.second);
            }
            case 20: {
                return MoneyKt.copyWalletAddress((Context)this.first, (Vault.Wallet)this.second, (s0.X_2)this.third);
            }
            case 19: {
                return MoneyKt.copyAddressAndMark((Context)this.first, (String)this.second, (s0.X_2)this.third);
            }
            case 18: {
                return MessagesKt.chatPhotoChoice((PhotoChoice)this.first, (s0.X_2)this.third, (s0.X_2)this.second);
            }
            case 17: {
                return MessagesKt.chatStatusRow((String)this.first, (m3.a_2)this.second, (s0.X_2)this.third);
            }
            case 16: {
                return MessagesKt.messagesScreenPicker((D3.c_2)this.first, (s0.X_2)this.third, (String)this.second);
            }
            case 15: {
                return MessagesKt.bubbleClick((String)this.first, (d.h_2)this.second, (s0.X_2)this.third);
            }
            case 14: {
                return MessagesKt.moveOutList((List)this.first, (m3.a_2)this.second, (s0.X_2)this.third);
            }
            case 13: {
                // bindScreenAction takes first, third, second, so the Screen sits in second and
                // the m3.c_2 callback in third.
                return MainActivity.bindScreenAction((m3.a_2)this.first, (m3.c_2)this.third, (Screen)this.second);
            }
            case 12: {
                return MainActivity.fragmentAction((String)this.first, (androidx.fragment.app.z)this.second, (s0.X_2)this.third);
            }
            case 11: {
                return MainActivity.mainActivityCallback((MainActivity)this.first, (s0.X_2)this.third, (C0.v_2)this.second);
            }
            case 10: {
                return MainActivity.pickFromList((List)this.first, (m3.c_2)this.second, (s0.X_2)this.third);
            }
            case 9: {
                return MainActivity.mainActivityAction((MainActivity)this.first, (s0.X_2)this.third, (s0.X_2)this.second);
            }
            case 8: {
                return HomeKt.openHomeWallet((m3.c_2)this.first, (Vault.Wallet)this.second, (s0.X_2)this.third);
            }
            case 7: {
                return HistoryScreenKt.selectEntry((Entry)this.first, (s0.X_2)this.third, (s0.X_2)this.second);
            }
            case 6: {
                return EscrowsScreenKt.selectToken((Token)this.first, (s0.X_2)this.third, (s0.X_2)this.second);
            }
            case 5: {
                return EscrowsScreenKt.onSubmitCheck((m3.c_2)this.first, (s0.X_2)this.third, (s0.X_2)this.second);
            }
            case 4: {
                // Field order is rotated here: third and second come before first, which holds the
                // wallet.
                return EscrowsScreenKt.onWalletSelected((s0.X_2)this.third, (s0.X_2)this.second, (Vault.Wallet)this.first);
            }
            case 3: {
                // Both amounts are BigDecimal, so swapping first and second compiles and only
                // changes which one is passed first.
                return CreatePoolScreenKt.setProductText((BigDecimal)this.first, (BigDecimal)this.second, (s0.X_2)this.third);
            }
            case 2: {
                return AddressBookScreenKt.deleteContact((AddressBook)this.first, (AddressBook.Contact)this.third, (m3.c_2)this.second);
            }
            case 1: {
                return AddWalletKt.onBackupPicked((WalletSecret)this.first, (s0.X_2)this.third, (s0.X_2)this.second);
            }
            case 0: {
                return PhotoEditorKt.onToolSelected((Tool)this.first, (s0.X_2)this.third, (s0.X_2)this.second);
            }
        }
    }
}
