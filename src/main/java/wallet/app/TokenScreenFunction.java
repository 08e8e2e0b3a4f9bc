/*
 * Stores eleven values of token screen state. When invoked with a card scope, a composer and an
 * Integer, it passes all eleven unchanged to one cleanup function, followed by those three.
 */
package wallet.app;

import xts.vault.Vault;

// Passes the captured token screen state to TokenScreensKt.runCleanup.
public final class TokenScreenFunction implements m3.f_2 {
    public final Vault.Wallet wallet;
    public final Vault wallets;
    public final String address;
    public final s0.X_2 tokenName;
    public final m3.a_2 addressBook;
    public final s0.X_2 onClose;
    public final s0.X_2 onBack;
    public final C0.y_2 onChange;
    public final s0.X_2 onEdit;
    public final s0.X_2 onCopy;
    public final s0.X_2 onDelete;

    /**
     * Parameter and field names differ: onClick is kept in addressBook, isBook in onClose, name in
     * onBack, address2 in onChange, onRegister in onEdit, onCodeTaken in onCopy and status in
     * onDelete.
     */
    public TokenScreenFunction(Vault.Wallet wallet, Vault wallets, String address, s0.X_2 tokenName,
                        m3.a_2 onClick, s0.X_2 isBook, s0.X_2 name, C0.y_2 address2,
                        s0.X_2 onRegister, s0.X_2 onCodeTaken, s0.X_2 status) {
        this.wallet = wallet; this.wallets = wallets; this.address = address;
        this.tokenName = tokenName; this.addressBook = onClick; this.onClose = isBook;
        this.onBack = name; this.onChange = address2; this.onEdit = onRegister;
        this.onCopy = onCodeTaken; this.onDelete = status;
    }

    @Override
    public final Object invoke(Object card, Object composer, Object mask) {
        d0.y_2 cardScope = (d0.y_2) card;
        s0.m_2 composerLike = (s0.m_2) composer;
        // Unboxing a null mask throws NullPointerException.
        int slots = (Integer) mask;
        s0.X_2 cleanup = this.onDelete;
        s0.X_2 screen = this.onBack;
        // Arguments keep the constructor's order; screen and cleanup are only onBack and onDelete
        // under other names.
        return TokenScreensKt.runCleanup(
                wallet, wallets, address, tokenName, addressBook, onClose, screen, onChange,
                onEdit, onCopy, cleanup, cardScope, composerLike, slots);
    }
}
