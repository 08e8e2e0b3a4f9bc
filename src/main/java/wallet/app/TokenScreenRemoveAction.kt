/*
 * Builds a trust-line removal for the wallet's address, currency and issuer, returning whatever
 * Tokens.remove yields.
 */
package wallet.app

import androidx.compose.runtime.MutableState
import xts.tx.Tokens
import xts.vault.Vault

internal suspend fun tokenScreenRemoveAction(
    wallet: Vault.Wallet,
    currency: String,
    issuer: String,
    defaultRipple: MutableState<Boolean>
): Any? {
    val address: String = wallet.address
    val currency2: String = currency
    val issuer2: String = issuer
    // Read once here, so later changes to the state don't affect this call.
    val defaultRippleValue = defaultRipple.value
    return Tokens.remove(address, currency2, issuer2, defaultRippleValue)
}
