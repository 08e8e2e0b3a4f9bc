package wallet.app

import xts.node.PoolAsset
import xts.tx.Tokens
import xts.vault.Vault

/** Add the pool asset [asset] as a token of [wallet]. */
suspend fun addToken(wallet: Vault.Wallet, asset: PoolAsset) =
  Tokens.add(wallet.address, asset.code, asset.issuer!!)
