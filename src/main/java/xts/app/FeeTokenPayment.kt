package xts.app

import xts.node.Token
import xts.tx.Tokens
import xts.vault.Vault

/**
 * Moves the whole token balance, with the token's issuer as both donation account and donation
 * issuer.
 */
private fun feeTokenPayment(wallet: Vault.Wallet, token: Token) =
    Tokens.payment(
        account = wallet.address,
        donation = token.issuer,
        donationCurrency = token.code,
        donationIssuer = token.issuer,
        amount = token.balance,
        drops = 1_000_000_000L,
    )
