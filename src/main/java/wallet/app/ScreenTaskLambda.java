/*
 * Fixes every argument of one screen action at construction and performs it only when invoked,
 * because invoke takes no arguments of its own. Each of the five constructors sets a fixed kind
 * from 0 to 4. It spreads its eight arguments over three s0.X_2 fields and five Object slots whose
 * type changes with kind. invoke casts the slots back, calls the action for that kind with the
 * values in the constructor's parameter order, and returns what that call returns.
 */
package wallet.app;

import android.content.Context;

import java.util.List;

import xts.vault.AddressBook;
import xts.vault.FileVault;
import xts.vault.Vault;

/** Defers a captured screen call until invoked. */
public final class ScreenTaskLambda implements m3.a_2 {
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object fourth;
    public final Object fifth;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;

    /**
     * Kind 4 puts the Context in primary and the FileVault in fourth, the types the default branch
     * casts them to.
     */
    public ScreenTaskLambda(Context ctxIn, y3.A_2 activeFlag, m3.c_2 onStatus, s0.X_2 fileUri,
                     s0.X_2 mimeType, FileVault fileVault, m3.a_2 baseUrl, s0.X_2 sending) {
        kind = 4;
        primary = ctxIn;
        secondary = activeFlag;
        tertiary = onStatus;
        first = fileUri;
        second = mimeType;
        fourth = fileVault;
        fifth = baseUrl;
        third = sending;
    }

    /**
     * Kind 1 keeps the Vault.Wallet in primary and puts four s0.X_2 values in the Object slots
     * fourth, fifth, secondary and tertiary, which invoke casts back to s0.X_2.
     */
    public ScreenTaskLambda(s0.X_2 ok, s0.X_2 sol, s0.X_2 busy, Vault.Wallet sendToken,
                     s0.X_2 reason, s0.X_2 info, s0.X_2 onMove, s0.X_2 awaitingMove) {
        kind = 1;
        first = ok; second = sol; third = busy;
        primary = sendToken; fourth = reason; fifth = info;
        secondary = onMove; tertiary = awaitingMove;
    }

    /**
     * secondary and tertiary take the two m3.e_2 values here; wallets is kept as a Vault in fourth
     * and pin as a String in fifth.
     */
    public ScreenTaskLambda(s0.X_2 ok, Vault.Wallet xwWallet, m3.e_2 recordSent,
                     m3.e_2 signWallet, s0.X_2 error, Vault wallets, String pin, s0.X_2 awaiting) {
        kind = 2;
        first = ok;
        primary = xwWallet;
        secondary = recordSent;
        tertiary = signWallet;
        second = error; fourth = wallets; fifth = pin; third = awaiting;
    }

    public ScreenTaskLambda(AddressBook.Contact existing, AddressBook addressBook, m3.c_2 onStatus,
                     s0.X_2 name, s0.X_2 address, s0.X_2 editing, s0.X_2 onCodeTaken, s0.X_2 status) {
        kind = 0;
        primary = existing;
        secondary = addressBook;
        tertiary = onStatus;
        first = name; second = address; third = editing; fourth = onCodeTaken; fifth = status;
    }

    /**
     * list goes into fifth and statusMsg into fourth, yet invoke reads them back so that they
     * reach startFileSend in declared order.
     */
    public ScreenTaskLambda(y3.A_2 refreshing, s0.X_2 recipient, s0.X_2 sending, s0.X_2 onMessageSent,
                     Context ctx, FileVault wallets, List list, s0.X_2 statusMsg) {
        kind = 3;
        primary = refreshing;
        first = recipient; second = sending; third = onMessageSent;
        secondary = ctx; tertiary = wallets; fifth = list; fourth = statusMsg;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 3 have their own branch; the default branch serves kind 4 and casts primary
        // to Context.
        switch (kind) {
            case 0: {
                s0.X_2 editing = third;
                s0.X_2 onCodeTaken = (s0.X_2) fourth;
                s0.X_2 status = (s0.X_2) fifth;
                // Example for kind 0: built as (existing, addressBook, onStatus, name, address,
                // editing, onCodeTaken, status), saveContact receives those eight values in that
                // order.
                return AddressBookScreenKt.saveContact(
                        (AddressBook.Contact) primary, (AddressBook) secondary, (m3.c_2) tertiary,
                        first, second, editing, onCodeTaken, status);
            }
            case 1: {
                s0.X_2 reason = (s0.X_2) fourth;
                s0.X_2 info = (s0.X_2) fifth;
                s0.X_2 onMove = (s0.X_2) secondary;
                s0.X_2 awaitingMove = (s0.X_2) tertiary;
                // For this kind, secondary and tertiary hold onMove and awaitingMove, not the
                // m3.e_2 callbacks they hold for kind 2.
                return MessagesKt.moveOut(first, second, third, (Vault.Wallet) primary, reason, info, onMove, awaitingMove);
            }
            case 2: {
                Vault.Wallet xwWallet = (Vault.Wallet) primary;
                s0.X_2 error = second;
                Vault wallets = (Vault) fourth;
                String pin = (String) fifth;
                // recordSent and signWallet come from secondary and tertiary and are passed third
                // and fourth.
                return SignScreensKt.onUnlockClicked(
                        first, xwWallet, (m3.e_2) secondary, (m3.e_2) tertiary,
                        error, wallets, pin, third);
            }
            case 3: {
                Context ctx = (Context) secondary;
                FileVault wallets = (FileVault) tertiary;
                List list = (List) fifth;
                s0.X_2 statusMsg = (s0.X_2) fourth;
                return VaultMoveKt.startFileSend(
                        (y3.A_2) primary, first, second, third, ctx, wallets, list, statusMsg);
            }
            default: {
                Context ctx = (Context) primary;
                y3.A_2 scope = (y3.A_2) secondary;
                m3.c_2 onBundle = (m3.c_2) tertiary;
                s0.X_2 save = first;
                s0.X_2 address = second;
                FileVault vault = (FileVault) fourth;
                m3.a_2 onResumePrompt = (m3.a_2) fifth;
                s0.X_2 recoverBytes = third;
                // The locals follow the slots, not the constructor's names: save is fileUri,
                // address is mimeType, onResumePrompt is baseUrl and recoverBytes is sending.
                return VaultScreenKt.runVaultAction(
                        ctx, scope, onBundle, save, address, vault, onResumePrompt, recoverBytes);
            }
        }
    }
}
