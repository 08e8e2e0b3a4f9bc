/*
 * Freezes every argument HomeKt.homeScreen needs (vault, selected wallet, item list, token, flags,
 * query text, callbacks and four trailing ints) so the screen call can be made later from only a
 * composer and a changed value. The constructor copies each parameter into its like-named field,
 * and invoke passes them back in that same order.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

import xts.node.Token;
import xts.vault.Vault;

public final class HomeFullLambda implements e_2 {
    /**
     * The Vault and one Vault.Wallet are captured and forwarded as separate values; nothing here
     * checks that the wallet belongs to the vault.
     */
    public final Vault vault;
    public final m3.c_2 onOpen;
    public final Vault.Wallet wallet;
    public final List items;
    /**
     * The two booleans, enabled and ready, sit fifth and eighteenth in the argument list, so
     * mixing them up still compiles.
     */
    public final boolean enabled;
    public final Token token;
    public final m3.c_2 onSelect;
    public final m3.a_2 onAction;
    public final m3.a_2 onSave;
    public final m3.a_2 onDelete;
    public final m3.a_2 onEdit;
    public final m3.a_2 onShare;
    public final m3.a_2 onCopy;
    public final m3.c_2 onPick;
    public final m3.a_2 onLink;
    public final m3.a_2 onReset;
    public final m3.a_2 onUndo;
    public final boolean ready;
    public final m3.a_2 onPay;
    public final m3.c_2 onFilter;
    public final m3.a_2 onSubmit;
    public final m3.a_2 onClose;
    public final m3.a_2 onHelp;
    public final String query;
    public final m3.a_2 onMore;
    public final m3.a_2 onLater;
    public final int columns;
    public final int rows;
    public final int start;
    public final int end;
    /**
     * Order matters: invoke forwards by position, and the many m3.a_2 callbacks are
     * interchangeable to the type checker. Any reorder here must be mirrored in the homeScreen
     * call.
     */
    public HomeFullLambda(final Vault vault, final m3.c_2 onOpen, final Vault.Wallet wallet, final List items, final boolean enabled, final Token token, final m3.c_2 onSelect, final m3.a_2 onAction, final m3.a_2 onSave, final m3.a_2 onDelete, final m3.a_2 onEdit, final m3.a_2 onShare, final m3.a_2 onCopy, final m3.c_2 onPick, final m3.a_2 onLink, final m3.a_2 onReset, final m3.a_2 onUndo, final boolean ready, final m3.a_2 onPay, final m3.c_2 onFilter, final m3.a_2 onSubmit, final m3.a_2 onClose, final m3.a_2 onHelp, final String query, final m3.a_2 onMore, final m3.a_2 onLater, final int columns, final int rows, final int start, final int end) {
        this.vault = vault;
        this.onOpen = onOpen;
        this.wallet = wallet;
        this.items = items;
        this.enabled = enabled;
        this.token = token;
        this.onSelect = onSelect;
        this.onAction = onAction;
        this.onSave = onSave;
        this.onDelete = onDelete;
        this.onEdit = onEdit;
        this.onShare = onShare;
        this.onCopy = onCopy;
        this.onPick = onPick;
        this.onLink = onLink;
        this.onReset = onReset;
        this.onUndo = onUndo;
        this.ready = ready;
        this.onPay = onPay;
        this.onFilter = onFilter;
        this.onSubmit = onSubmit;
        this.onClose = onClose;
        this.onHelp = onHelp;
        this.query = query;
        this.onMore = onMore;
        this.onLater = onLater;
        this.columns = columns;
        this.rows = rows;
        this.start = start;
        this.end = end;
    }

    @Override
    public final Object invoke(final Object composer, final Object changed) {
        // The changed value is unboxed from Integer, so a null fails with NullPointerException
        // before homeScreen runs.
        return HomeKt.homeScreen(this.vault, this.onOpen, this.wallet, this.items, this.enabled, this.token, this.onSelect, this.onAction, this.onSave, this.onDelete, this.onEdit, this.onShare, this.onCopy, this.onPick, this.onLink, this.onReset, this.onUndo, this.ready, this.onPay, this.onFilter, this.onSubmit, this.onClose, this.onHelp, this.query, this.onMore, this.onLater, this.columns, this.rows, this.start, this.end, (s0.m_2) composer, (int) changed);
    }
}
