/*
 * Calls Liquidity.withdraw with the wallet's address and the pool, lp and all, unchanged.
 */
package wallet.app

import java.math.BigDecimal
import xts.tx.Liquidity
import xts.tx.Pool
import xts.vault.Vault

suspend fun withdrawLiquidity(wallet: Vault.Wallet, pool: Pool, lp: BigDecimal, all: Boolean) =
  Liquidity.withdraw(wallet.address, pool, lp, all)
