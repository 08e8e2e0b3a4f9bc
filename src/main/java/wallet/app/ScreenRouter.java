/*
 * Captures the arguments of one of five screen-content functions and replays them when invoked
 * with a card scope, a composer and an Integer. Each constructor fixes its own kind, from 0 to 4,
 * and spreads its nine arguments over nine shared slots whose type changes with kind. invoke casts
 * the scope to d0.y_2 before branching. It then casts each slot back and passes the nine values in
 * the constructor's parameter order, then the scope, the composer and the unboxed Integer.
 */
package wallet.app;

import android.content.Context;

import java.util.List;

import xts.vault.AddressBook;
import xts.vault.Vault;

/** Forwards captured state to one of several screen bodies, chosen by kind. */
public final class ScreenRouter implements m3.f_2 {
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;
    /**
     * seventh is the only slot typed s0.X_2, and every constructor fills it from an s0.X_2
     * parameter, so invoke passes it without a cast.
     */
    public final s0.X_2 seventh;
    public final Object eighth;
    public final Object ninth;

    public ScreenRouter(Vault.Wallet xwWallet, Messaging.State messaging, m3.a_2 onOpenThread,
                 m3.a_2 onNavIncoming, s0.X_2 zone, m3.a_2 onForget,
                 m3.a_2 onSend, m3.c_2 onMessageBalance,
                 m3.c_2 onRegisterJiffy) {
        kind = 3;
        secondary = xwWallet; sixth = messaging; primary = onOpenThread; fourth = onNavIncoming;
        seventh = zone; eighth = onForget; ninth = onSend;
        tertiary = onMessageBalance; fifth = onRegisterJiffy;
    }

    /**
     * sixth holds an s0.U_2 here, whereas it holds the D3.c_2 scope for kinds 0 and 2, the
     * AddressBook for kind 1 and the Messaging.State for kind 3.
     */
    public ScreenRouter(List addresses, Context ctx, String zone, s0.X_2 fiatPerCoin,
                 s0.X_2 items, s0.X_2 error, s0.U_2 scope,
                 s0.X_2 loading, s0.X_2 onBack) {
        kind = 4;
        this.primary = addresses; secondary = ctx; fourth = zone;
        seventh = fiatPerCoin; eighth = items; ninth = error; sixth = scope;
        fifth = loading; tertiary = onBack;
    }

    public ScreenRouter(m3.a_2 onBack, C0.v_2 wallet, D3.c_2 scope, String coin,
                 s0.X_2 contactSaved, m3.c_2 onContactName, s0.X_2 onContactAddress, s0.X_2 onSaveAddress,
                 s0.X_2 refCopied) {
        kind = 0;
        this.primary = onBack; secondary = wallet; sixth = scope; fourth = coin;
        seventh = contactSaved; tertiary = onContactName; eighth = onContactAddress;
        ninth = onSaveAddress; fifth = refCopied;
    }

    public ScreenRouter(Vault xwWallets, AddressBook addressBook, Vault.Wallet xwWallet, D3.c_2 scope,
                 m3.c_2 onBack, s0.X_2 zone, s0.X_2 tokenAction, s0.X_2 onAction,
                 s0.X_2 backDispatcher) {
        kind = 2;
        primary = xwWallets; secondary = addressBook; fourth = xwWallet; sixth = scope;
        tertiary = onBack; seventh = zone; eighth = tokenAction;
        ninth = onAction; fifth = backDispatcher;
    }

    public ScreenRouter(Vault xwWallets, AddressBook addressBook, Vault.Wallet xwWallet, m3.c_2 onBack,
                 C0.v_2 ctx, m3.c_2 onAction, s0.X_2 sent,
                 s0.X_2 contactName, s0.X_2 onFieldFocus) {
        kind = 1;
        this.primary = xwWallets; sixth = addressBook; fourth = xwWallet; tertiary = onBack;
        secondary = ctx; fifth = onAction; seventh = sent; eighth = contactName;
        ninth = onFieldFocus;
    }

    @Override
    public final Object invoke(Object scope, Object composer, Object slot) {
        int number = kind;  // 0-4
        // This cast runs before the switch, so a scope that is not a d0.y_2 throws
        // ClassCastException for every kind.
        d0.y_2 cardScope = (d0.y_2) scope;
        s0.m_2 composerLike = (s0.m_2) composer;
        switch (number) {
            case 0: {
                // Unboxing a null slot throws NullPointerException.
                int mask = (Integer) slot;
                D3.c_2 scopeLike = (D3.c_2) sixth;
                // contactName and zone hold the constructor's onSaveAddress and refCopied, and
                // reach historyContent eighth and ninth.
                s0.X_2 contactName = (s0.X_2) ninth;
                s0.X_2 zone = (s0.X_2) fifth;
                return HistoryScreenKt.historyContent(
                        (m3.a_2) primary, (C0.v_2) secondary, scopeLike, (String) fourth,
                        seventh, (m3.c_2) tertiary,
                        (s0.X_2) eighth, contactName, zone,
                        cardScope, composerLike, mask);
            }
            case 1: {
                int mask = (Integer) slot;
                // eighth and ninth hold the constructor's contactName and onFieldFocus; sixth
                // carries the AddressBook, which is passed second.
                s0.X_2 contactName = (s0.X_2) eighth;
                s0.X_2 zone = (s0.X_2) ninth;
                return MessagesKt.messagesInputContent(
                        (Vault) primary, (AddressBook) sixth, (Vault.Wallet) fourth,
                        (m3.c_2) tertiary, (C0.v_2) secondary, (m3.c_2) fifth,
                        seventh, contactName, zone,
                        cardScope, composerLike, mask);
            }
            case 2: {
                int mask = (Integer) slot;
                D3.c_2 scopeLike = (D3.c_2) sixth;
                // archive and zone hold the constructor's onAction and backDispatcher, passed
                // eighth and ninth.
                s0.X_2 archive = (s0.X_2) ninth;
                s0.X_2 zone = (s0.X_2) fifth;
                return MessagesKt.messagesContent(
                        (Vault) primary, (AddressBook) secondary, (Vault.Wallet) fourth,
                        scopeLike, (m3.c_2) tertiary,
                        seventh, (s0.X_2) eighth, archive, zone,
                        cardScope, composerLike, mask);
            }
            case 3: {
                int mask = (Integer) slot;
                Messaging.State messaging = (Messaging.State) sixth;
                m3.c_2 onMessageBalance = (m3.c_2) tertiary;
                m3.c_2 onRegisterJiffy = (m3.c_2) fifth;
                // Example for kind 3: built as (xwWallet, messaging, onOpenThread, onNavIncoming,
                // zone, onForget, onSend, onMessageBalance, onRegisterJiffy), the call gets them
                // in that order from secondary, sixth, primary, fourth, seventh, eighth, ninth,
                // tertiary and fifth.
                return MessagesKt.conversationsSection(
                        (Vault.Wallet) secondary, messaging,
                        (m3.a_2) primary, (m3.a_2) fourth,
                        seventh,
                        (m3.a_2) eighth, (m3.a_2) ninth,
                        onMessageBalance, onRegisterJiffy,
                        cardScope, composerLike, mask);
            }
            default: {
                // No constructor sets a kind other than 0 to 4, so only kind 4 arrives here;
                // loading and onBack come from fifth and tertiary and are passed eighth and ninth.
                int mask = (Integer) slot;
                s0.X_2 loading = (s0.X_2) fifth;
                s0.X_2 onBack = (s0.X_2) tertiary;
                return WorthScreenKt.worthPageContent(
                        (List) primary, (Context) secondary, (String) fourth,
                        seventh, (s0.X_2) eighth,
                        (s0.X_2) ninth, (s0.U_2) sixth,
                        loading, onBack,
                        cardScope, composerLike, mask);
            }
        }
    }
}
