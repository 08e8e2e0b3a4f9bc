package wallet.app

import xts.node.params
import xts.tx.Swap
import xts.vault.Vault

// Open offers of the account, read through account_offers.
internal suspend fun swapScreenOpenOffers(wallet: Vault.Wallet) = Swap.open(
    Chain.node!!.request("account_offers", params("account" to wallet.address))
)
