package wallet.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import xts.node.NodeError
import xts.node.params
import xts.node.touchedAccounts
import xts.tx.Outcome as TxOutcome

internal class ActivityCollector(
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
        if (address in touchedAccounts(note))
            rememberActivityLoad(count, address, names, entries, failed)
    }
}

/**
 * Reads the newest [count] transactions of [address] into [entries], each with its final outcome
 * (null when the node gave no result for it). A failed read sets [failed] and keeps the list shown;
 * an account not yet on the ledger reads as an empty list.
 */
internal suspend fun rememberActivityLoad(
    count: Int,
    address: String,
    names: (String) -> String,
    entries: MutableState<List<Pair<JsonObject, TxOutcome?>>?>,
    failed: MutableState<Boolean>,
) {
    try {
        val page = withContext(Dispatchers.IO) {
            Chain.node!!.request("account_tx", params("account" to address, "limit" to count)) as JsonObject
        }
        entries.value = (page["transactions"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { item ->
            val code = ((item["meta"] as? JsonObject)?.get("TransactionResult") as? JsonPrimitive)?.content
            val ledger = (item["ledger_index"] as? JsonPrimitive)?.longOrNull ?: 0L
            item to code?.let { TxOutcome.Final(it, ledger) }
        }
        failed.value = false
    } catch (e: NodeError) {
        // An account not yet on the ledger has no history: an empty list, not a failed read.
        if (e.code == "actNotFound") entries.value = emptyList()
        failed.value = e.code != "actNotFound"
    } catch (_: Exception) {
        failed.value = true
    }
}
