package wallet.app

import xts.vault.Vault

/** Reads the wallet's account through the chain's account reader. */
suspend fun readPoolAccount(wallet: Vault.Wallet) =
    Chain.reader!!.read(wallet.address)
