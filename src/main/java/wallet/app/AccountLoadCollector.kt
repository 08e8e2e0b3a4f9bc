package wallet.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import xts.node.touchedAccounts

/**
 * Re-reads the account whenever a node note touches this address.
 */
internal class AccountLoadCollector(
    val address: String,
    val cached: Boolean,
    val load: MutableState<Load>,
) : FlowCollector<JsonObject> {

    override suspend fun emit(note: JsonObject) {
        // Notes that don't touch this address are skipped without a read.
        if (address !in touchedAccounts(note)) return
        val result = readAccount(address)
        // only ready states go to the cache; with a cache, a failed read leaves the shown state alone
        if (result is Load.Ready && cached) AccountCache.put(address, result.state)
        if (result is Load.Ready || !cached) load.value = result
    }
}
