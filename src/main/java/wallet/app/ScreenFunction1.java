/*
 * Captures the state a screen handler needs. When invoked with one result, it casts that result
 * and the stored state back and calls the handler picked by kind. Kinds 0, 2 and 4 are fixed by
 * their constructors, and only the last constructor, which takes kind as an argument, can give 1
 * or 3. The fields are shared slots whose type and meaning change with kind, so a slot must be
 * read only with the cast its kind's branch uses. Four of the five branches pass the slots in the
 * constructor's parameter order with the result last, and kind 2 reorders them.
 */
package wallet.app;

import android.content.Context;

import java.util.List;

import xts.vault.AddressBook;
import xts.vault.FileVault;
import xts.vault.Vault;

// Forwards a single result plus captured state to one of several screen handlers, chosen by kind.
public final class ScreenFunction1 implements m3.c_2 {
    public final int kind;  // 0=onContactSaved, 1=onMessageTextChanged, 2=onPasswordEntered, 3=resetOnModeChange, else onItemsLoaded
    public final Object primary;
    public final Object context;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;
    public final s0.X_2 first;
    public final s0.X_2 second;
    public final s0.X_2 third;

    public ScreenFunction1(D3.c_2 scope, s0.X_2 fastDefaultMilli, C0.v_2 pickerRefreshTick,
                    s0.X_2 steps, s0.X_2 refreshDetails, String srcAddress, m3.c_2 rate,
                    s0.X_2 fiat) {
        kind = 0;
        this.primary = scope; this.first = fastDefaultMilli; this.context = pickerRefreshTick;
        this.second = steps; this.third = refreshDetails; this.fourth = srcAddress;
        this.fifth = rate; this.sixth = fiat;
    }

    /**
     * Parameters are spread out of order here: route goes to sixth, stakedByUs to context and the
     * String wallet to fourth.
     */
    public ScreenFunction1(s0.X_2 onCapErr, Vault.Wallet xwWallet, m3.e_2 route, m3.e_2 stakedByUs,
                    s0.X_2 unstakeError, Vault wallets, String wallet, s0.X_2 amount) {
        kind = 2;
        this.primary = xwWallet; this.first = onCapErr; this.second = unstakeError;
        this.third = amount; this.sixth = route; this.context = stakedByUs;
        this.fifth = wallets; this.fourth = wallet;
    }

    public ScreenFunction1(D3.c_2 scope, s0.X_2 swapMsgs, s0.X_2 wallets,
                    Context ctx, FileVault autolock, m3.a_2 fileUri, s0.X_2 started,
                    s0.X_2 busy) {
        kind = 4;
        this.primary = scope; this.first = swapMsgs; this.second = wallets;
        this.context = ctx; this.fourth = autolock; this.fifth = fileUri;
        this.third = started; this.sixth = busy;
    }

    /**
     * kind is kept as given: 1 selects onMessageTextChanged and 3 selects resetOnModeChange. Any
     * value outside 0 to 3 reaches the default branch, which casts primary to D3.c_2.
     */
    public ScreenFunction1(Object onChainName, s0.X_2 backgroundRecoverJob,
                    s0.X_2 recoverTargetAddr, s0.X_2 recoverStarted, s0.X_2 recoverBusy,
                    s0.X_2 rpc, s0.X_2 import_, s0.X_2 clipboardValue, int kind) {
        this.kind = kind;
        this.primary = onChainName; this.first = backgroundRecoverJob; this.second = recoverTargetAddr;
        this.third = recoverStarted; this.sixth = recoverBusy; this.context = rpc;
        this.fourth = import_; this.fifth = clipboardValue;
    }

    @Override
    public final Object invoke(Object result) {
        // The result must match the kind: a Contact for 0, a String for 1 and 2, an Integer for 3
        // and a List otherwise, or the cast throws ClassCastException.
        switch (kind) {
            case 0: {
                AddressBook.Contact pending = (AddressBook.Contact) result;
                D3.c_2 scope = (D3.c_2) primary;
                String srcAddress = (String) fourth;
                m3.c_2 onSave = (m3.c_2) fifth;
                // fifth holds the constructor's rate, passed as onSave, and the Contact result
                // goes last.
                return HistoryScreenKt.onContactSaved(
                        scope, first, (C0.v_2) context, second, third, srcAddress,
                        onSave, (s0.X_2) sixth, pending);
            }
            case 1: {
                String trust = (String) result;
                Vault.Wallet xwWallet = (Vault.Wallet) primary;
                s0.X_2 onCapErr = (s0.X_2) context;
                s0.X_2 unstakeError = (s0.X_2) fourth;
                // The locals onCapErr and unstakeError hold the generic constructor's rpc and
                // import_ slots, which are passed sixth and seventh.
                return MessagesKt.onMessageTextChanged(
                        xwWallet, first, second, third, (s0.X_2) sixth,
                        onCapErr, unstakeError, (s0.X_2) fifth,
                        trust);
            }
            case 2: {
                String stakedByUs = (String) result;
                Vault.Wallet xwWallet = (Vault.Wallet) primary;
                String route = (String) fourth;
                s0.X_2 unstakeError = second;
                // Example for kind 2: built as (onCapErr, xwWallet, route, stakedByUs,
                // unstakeError, wallets, wallet, amount), the call receives xwWallet, route,
                // stakedByUs, onCapErr, wallets, wallet, unstakeError and amount, then the entered
                // string.
                return SignScreensKt.onPasswordEntered(
                        xwWallet, (m3.e_2) sixth, (m3.e_2) context, first,
                        (Vault) fifth, route, unstakeError, third,
                        stakedByUs);
            }
            case 3: {
                // Unboxing throws NullPointerException if the result is null.
                int slot = (Integer) result;
                s0.X_2 routeDetails = (s0.X_2) fourth;
                s0.X_2 activeOp = (s0.X_2) fifth;
                // Passes the same eight slots in the same order as kind 1, but casts primary to
                // m3.e_2 instead of Vault.Wallet and puts the Integer last.
                return UiKt.resetOnModeChange(
                        (m3.e_2) primary, first, second, third, (s0.X_2) sixth,
                        (s0.X_2) context, routeDetails, activeOp,
                        slot);
            }
            default: {
                List list = (List) result;
                D3.c_2 scope = (D3.c_2) primary;
                Context context = (Context) this.context;
                FileVault autolock = (FileVault) fourth;
                m3.a_2 fileUri = (m3.a_2) fifth;
                s0.X_2 previewName = third;
                // previewName is the third slot, filled from the constructor's started, and sixth
                // holds busy; the loaded list goes last.
                return VaultScreenKt.onItemsLoaded(
                        scope, first, second, context, autolock, fileUri, previewName, (s0.X_2) sixth,
                        list);
            }
        }
    }
}
