/*
 * Reads the wallet's account through the chain reader, and throws if no reader is set.
 */
package wallet.app

import xts.vault.Vault

internal suspend fun swapScreenReadAccount(wallet: Vault.Wallet) =
    Chain.reader!!.read(wallet.address)
