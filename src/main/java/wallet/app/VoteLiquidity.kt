package wallet.app

import xts.tx.Liquidity
import xts.tx.Pool
import xts.vault.Vault

/**
 * A null v is passed to Liquidity.vote as is.
 */
suspend fun voteLiquidity(wallet: Vault.Wallet, pool: Pool, v: Double?) =
  Liquidity.vote(wallet.address, pool, v)
