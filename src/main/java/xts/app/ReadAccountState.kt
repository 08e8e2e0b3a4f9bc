package xts.app

import xts.node.AccountState
import xts.vault.Vault
import wallet.app.*

/**
 * Throws NullPointerException if Chain.reader has not been set yet.
 */
private suspend fun readAccountState(wallet: Vault.Wallet): AccountState =
    Chain.reader!!.read(wallet.address)
