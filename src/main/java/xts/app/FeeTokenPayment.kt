/*
 * Builds a Tokens.payment that sends the wallet's full token balance back to the token's issuer,
 * passing a fixed transfer rate of 1,000,000,000.
 */
package xts.app

import xts.node.Token
import xts.tx.Tokens
import xts.vault.Vault

internal fun feeTokenPayment(wallet: Vault.Wallet, token: Token) =
    Tokens.payment(
        from = wallet.address,
        to = token.issuer,
        currency = token.code,
        issuer = token.issuer,
        value = token.balance,
        transferRate = 1_000_000_000L,
    )
