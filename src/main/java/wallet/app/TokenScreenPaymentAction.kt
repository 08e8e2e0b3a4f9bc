/*
 * Builds a payment that sends the token's whole current balance from the wallet back to its
 * issuer, returning whatever Tokens.payment yields.
 */
package wallet.app

import xts.node.Token
import xts.tx.Tokens
import xts.vault.Vault

internal suspend fun tokenScreenPaymentAction(
    wallet: Vault.Wallet,
    issuer: String,
    currency: String,
    token: Token
): Any? {
    val address: String = wallet.address
    // The issuer is also the destination.
    val destination: String = issuer
    val issuer2: String = issuer
    val currency2: String = currency
    val value = token.balance
    // Fixed fee, passed unchanged to Tokens.payment.
    val fee: Long = 1000000000L
    return Tokens.payment(address, destination, currency2, issuer2, value, fee)
}
