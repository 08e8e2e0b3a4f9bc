/*
 * Calls Liquidity.withdrawSingle with the wallet's address and the given pool, asset and amount,
 * unchanged.
 */
package wallet.app

import java.math.BigDecimal
import xts.node.PoolAsset
import xts.tx.Liquidity
import xts.tx.Pool
import xts.vault.Vault

suspend fun withdrawSingleLiquidity(wallet: Vault.Wallet, pool: Pool, asset: PoolAsset, amount: BigDecimal) =
  Liquidity.withdrawSingle(wallet.address, pool, asset, amount)
