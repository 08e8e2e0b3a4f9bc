/*
 * Calls Liquidity.deposit with the wallet's address and the pool and both amounts, unchanged.
 */
package wallet.app

import java.math.BigDecimal
import xts.tx.Liquidity
import xts.tx.Pool
import xts.vault.Vault

suspend fun depositLiquidity(wallet: Vault.Wallet, pool: Pool, a: BigDecimal, bMax: BigDecimal) =
  Liquidity.deposit(wallet.address, pool, a, bMax)
