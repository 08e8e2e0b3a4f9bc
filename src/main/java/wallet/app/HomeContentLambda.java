/*
 * Captures the full argument list of HomeKt.homeContent (wallet, item list, loading flag, token,
 * load state, activity, title, many callbacks and four trailing ints) so the call can be replayed
 * later with only a composer and a changed value. The constructor stores each argument in the
 * field of the same name, and invoke hands them back in the identical order, followed by the cast
 * composer and the unboxed changed value. Nothing is recomputed between calls, so every invocation
 * sees the values captured at construction.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

import xts.node.Token;
import xts.vault.Vault;

public final class HomeContentLambda implements e_2 {
    /**
     * Callback fields use two types, m3.c_2 and m3.a_2. Many share m3.a_2, so swapping two of them
     * in the constructor or in the call still compiles and only changes behaviour.
     */
    public final m3.c_2 onSelect;
    public final Vault.Wallet wallet;
    public final List items;
    public final boolean isLoading;
    public final Token token;
    public final Load load;
    public final m3.a_2 onBack;
    public final Activity activity;
    public final m3.c_2 onItem;
    public final m3.a_2 onRefresh;
    public final m3.a_2 onClose;
    public final m3.a_2 onConfirm;
    public final m3.a_2 onCancel;
    public final m3.a_2 onRetry;
    public final m3.a_2 onSend;
    public final m3.c_2 onSelectItem;
    public final m3.a_2 onPrimary;
    public final m3.a_2 onSecondary;
    public final m3.a_2 onHelp;
    public final m3.a_2 onSettings;
    public final m3.c_2 onChange;
    public final m3.a_2 onDismiss;
    public final m3.a_2 onOpen;
    public final m3.a_2 onClick;
    public final String title;
    public final m3.a_2 onLater;
    public final m3.a_2 onNext;
    /**
     * The four ints are passed through unchanged, after the title and the last two callbacks.
     */
    public final int columns;
    public final int rows;
    public final int start;
    public final int end;
    /**
     * Parameter order must stay aligned with the order HomeKt.homeContent expects, because invoke
     * forwards the fields by position.
     */
    public HomeContentLambda(final m3.c_2 onSelect, final Vault.Wallet wallet, final List items, final boolean isLoading, final Token token, final Load load, final m3.a_2 onBack, final Activity activity, final m3.c_2 onItem, final m3.a_2 onRefresh, final m3.a_2 onClose, final m3.a_2 onConfirm, final m3.a_2 onCancel, final m3.a_2 onRetry, final m3.a_2 onSend, final m3.c_2 onSelectItem, final m3.a_2 onPrimary, final m3.a_2 onSecondary, final m3.a_2 onHelp, final m3.a_2 onSettings, final m3.c_2 onChange, final m3.a_2 onDismiss, final m3.a_2 onOpen, final m3.a_2 onClick, final String title, final m3.a_2 onLater, final m3.a_2 onNext, final int columns, final int rows, final int start, final int end) {
        this.onSelect = onSelect;
        this.wallet = wallet;
        this.items = items;
        this.isLoading = isLoading;
        this.token = token;
        this.load = load;
        this.onBack = onBack;
        this.activity = activity;
        this.onItem = onItem;
        this.onRefresh = onRefresh;
        this.onClose = onClose;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        this.onRetry = onRetry;
        this.onSend = onSend;
        this.onSelectItem = onSelectItem;
        this.onPrimary = onPrimary;
        this.onSecondary = onSecondary;
        this.onHelp = onHelp;
        this.onSettings = onSettings;
        this.onChange = onChange;
        this.onDismiss = onDismiss;
        this.onOpen = onOpen;
        this.onClick = onClick;
        this.title = title;
        this.onLater = onLater;
        this.onNext = onNext;
        this.columns = columns;
        this.rows = rows;
        this.start = start;
        this.end = end;
    }

    @Override
    public final Object invoke(final Object composer, final Object changed) {
        // Casting changed with (int) unboxes an Integer. A null changed throws
        // NullPointerException, and a non-Integer throws ClassCastException.
        return HomeKt.homeContent(this.onSelect, this.wallet, this.items, this.isLoading, this.token, this.load, this.onBack, this.activity, this.onItem, this.onRefresh, this.onClose, this.onConfirm, this.onCancel, this.onRetry, this.onSend, this.onSelectItem, this.onPrimary, this.onSecondary, this.onHelp, this.onSettings, this.onChange, this.onDismiss, this.onOpen, this.onClick, this.title, this.onLater, this.onNext, this.columns, this.rows, this.start, this.end, (s0.m_2) composer, (int) changed);
    }
}
