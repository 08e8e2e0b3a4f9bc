package wallet.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import xts.node.touchedAccounts

private class ActivityCollector(
    val address: String,
    val count: Int,
    val names: (String) -> String,
    val entries: MutableState<List<Pair<JsonObject, TxOutcome?>>?>,
    val failed: MutableState<Boolean>,
) : FlowCollector<JsonObject> {

    /**
     * Reloads the activity list only for notes that touch this address; all other notes cause no
     * work.
     */
    override suspend fun emit(note: JsonObject) {
        if (address in note.touchedAccounts())
            rememberActivityLoad(count, address, names, entries, failed)
    }
}
