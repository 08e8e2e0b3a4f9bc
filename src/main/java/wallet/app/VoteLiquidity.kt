package wallet.app

import xts.tx.Liquidity
import xts.tx.Pool
import xts.vault.Vault

/**
 * [v] is the fee vote in percent, from 0 to 1.
 */
suspend fun voteLiquidity(wallet: Vault.Wallet, pool: Pool, v: Double) =
  Liquidity.vote(wallet.address, pool, v)
