/*
 * Stores twenty values of token send screen state. When invoked with a content scope, a composer
 * and a change value, it passes all twenty in constructor order to one content function, followed
 * by the three invoke arguments after casting them.
 */
package wallet.app;

import xts.vault.AddressBook;
import xts.vault.Vault;

// Passes the captured token screen state to TokenScreensKt.sendTokenContent.
public final class TokenScreenInvoker implements m3.f_2 {
    public final Vault vault;
    public final AddressBook addressBook;
    public final String srcAddress;
    public final String token;
    public final D3.c_2 scope;
    public final Vault.Wallet wallet;
    public final String name;
    public final String address;
    public final m3.a_2 callback;
    public final s0.X_2 sendInput;
    public final m3.a_2 onSendClick;
    public final s0.X_2 onSendFail;
    public final s0.X_2 sendDisabled;
    public final s0.X_2 balanceFetched;
    public final s0.X_2 sendError;
    public final s0.X_2 lastRoute;
    public final s0.X_2 fiatPerCoin;
    public final s0.X_2 swapInputUsdt;
    public final s0.X_2 swapError;
    public final s0.X_2 swapResult;

    /**
     * Parameters map one to one onto fields in declared order; only the first nine are renamed,
     * from their In suffix or from cb.
     */
    public TokenScreenInvoker(Vault vaultIn, AddressBook addressBookIn, String srcAddressIn,
            String tokenIn, D3.c_2 scopeIn, Vault.Wallet walletIn, String nameIn, String addressIn,
            m3.a_2 cb, s0.X_2 sendInput, m3.a_2 onSendClick, s0.X_2 onSendFail, s0.X_2 sendDisabled,
            s0.X_2 balanceFetched, s0.X_2 sendError, s0.X_2 lastRoute, s0.X_2 fiatPerCoin,
            s0.X_2 swapInputUsdt, s0.X_2 swapError, s0.X_2 swapResult) {
        vault = vaultIn; addressBook = addressBookIn; srcAddress = srcAddressIn; token = tokenIn;
        scope = scopeIn; wallet = walletIn; name = nameIn; address = addressIn;
        callback = cb; this.sendInput = sendInput; this.onSendClick = onSendClick;
        this.onSendFail = onSendFail; this.sendDisabled = sendDisabled; this.balanceFetched = balanceFetched;
        this.sendError = sendError; this.lastRoute = lastRoute; this.fiatPerCoin = fiatPerCoin;
        this.swapInputUsdt = swapInputUsdt; this.swapError = swapError; this.swapResult = swapResult;
    }

    @Override
    public final Object invoke(Object content, Object composer, Object changed) {
        // The twenty stored values come first; content must be a d0.y_2, composer an s0.m_2 and
        // changed an Integer, or the casts throw ClassCastException.
        return TokenScreensKt.sendTokenContent(
                vault, addressBook, srcAddress, token, scope, wallet, name, address, callback, sendInput,
                onSendClick, onSendFail, sendDisabled, balanceFetched, sendError, lastRoute, fiatPerCoin,
                swapInputUsdt, swapError, swapResult, (d0.y_2) content, (s0.m_2) composer, (Integer) changed);
    }
}
