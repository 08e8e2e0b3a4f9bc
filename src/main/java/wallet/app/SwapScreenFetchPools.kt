package wallet.app

/**
 * Delegates to fetchPools unchanged, so its failures reach the caller as thrown.
 */
private suspend fun swapScreenFetchPools() = fetchPools()
