package wallet.app

import xts.tx.Liquidity

/** Fetch the pool state for [ammAccount]. */
suspend fun fetchPool(ammAccount: String) = Liquidity.pool(Chain.node!!, ammAccount)
