/*
 * Fills three Compose states for one token view: the wallet's matching token, the issuer's info
 * and the wallet's default-ripple flag.
 */
package xts.app

import androidx.compose.runtime.MutableState
import xts.node.AccountState
import xts.node.Token
import xts.tx.IssuerInfo
import xts.tx.TokenReader
import xts.vault.Vault
import wallet.app.*

suspend fun loadTokenStateCoroutine(wallet: Vault.Wallet, issuer: String, currency: String, tokenState: MutableState<Token?>, infoState: MutableState<IssuerInfo?>, rippleState: MutableState<Boolean>) {
    // A non-active account yields null, so the token state is cleared rather than left stale.
    val s = Chain.reader!!.read(wallet.address) as? AccountState.Active
    // Both currency code and issuer must match; the first hit wins.
    tokenState.value = s?.tokens?.firstOrNull { it.code == currency && it.issuer == issuer }
    Donations.refresh()
    // Chain.node must already be set, or this throws.
    infoState.value = TokenReader(Chain.node!!).issuer(issuer)
    rippleState.value = TokenReader(Chain.node!!).defaultRipple(wallet.address)
}
