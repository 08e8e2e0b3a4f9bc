/*
 * Forwards to fetchPools and returns its result unchanged.
 */
package wallet.app

internal suspend fun swapScreenFetchPools() = fetchPools()
