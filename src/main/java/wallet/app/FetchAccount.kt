/*
 * Reads the wallet's account through Chain.reader, which must already be non-null.
 */
package wallet.app

import xts.vault.Vault

suspend fun fetchAccount(wallet: Vault.Wallet) =
  Chain.reader!!.read(wallet.address)
