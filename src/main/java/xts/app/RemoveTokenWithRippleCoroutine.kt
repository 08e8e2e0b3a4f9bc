/*
 * Calls Tokens.remove for the wallet's address, using the ripple flag's value at call time.
 */
package xts.app

import androidx.compose.runtime.MutableState
import xts.tx.Tokens
import xts.vault.Vault

suspend fun removeTokenWithRippleCoroutine(wallet: Vault.Wallet, currency: String, issuer: String, rippleState: MutableState<Boolean>): Any? {
    return Tokens.remove(wallet.address, currency, issuer, rippleState.value)
}
