package xts.app

import xts.node.Token
import xts.tx.Donation
import xts.vault.Vault
import wallet.app.*

/**
 * Sends the token's whole balance; the !! throws if Donations has no receiver for this token.
 */
internal fun donationPayment(wallet: Vault.Wallet, token: Token) =
    Donation.tokenPayment(
        account = wallet.address,
        token = token.code,
        issuer = token.issuer,
        amount = token.balance,
        collector = Donations.receiverFor(token)!!,
    )
