/*
 * On each connection event, re-subscribes the reader to address and ignores failures.
 */
package wallet.app

internal suspend fun watchConnections(address: String) {
    Chain.connections.collect {
        try {
            Chain.reader?.watch(listOf(address))
        } catch (_: Exception) {
        }
    }
}
