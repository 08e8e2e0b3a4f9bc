/*
 * Builds a donation payment of the token's full balance to the given recipient.
 */
package xts.app

import xts.node.Token
import xts.tx.Donation
import xts.vault.Vault

suspend fun tokenPaymentCoroutine(wallet: Vault.Wallet, currency: String, issuer: String, token: Token, to: String?): Any? {
    // Throws if no recipient is given.
    val rv = Donation.tokenPayment(
        wallet.address, currency, issuer,
        token.balance, to!!,
    )
    return rv
}
