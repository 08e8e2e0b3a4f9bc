package wallet.app

/** Fetches the pool list ([fetchPools]) from inside a coroutine. */
suspend fun fetchPoolsBlock() =
    fetchPools()
