/*
 * Removes one token from the wallet through Tokens.remove, passing the ripple flag as held right
 * now.
 */
package xts.app

import androidx.compose.runtime.MutableState
import xts.tx.Tokens
import xts.vault.Vault

suspend fun removeTokenCoroutine(wallet: Vault.Wallet, currency: String, issuer: String, rippleState: MutableState<Boolean>): Any? {
    val rv = Tokens.remove(wallet.address, currency, issuer, rippleState.value)
    return rv
}
