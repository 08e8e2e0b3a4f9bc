package alneza

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The XRP Ledger as messaging sees it: the few JSON-RPC requests the client makes, and the
 * transactions it builds. Everything goes through an [Rpc], so this holds no connection.
 */
object Ledger {

    /** One request to a node, answered with its `result` object. */
    interface Rpc {
        /** Throws [RpcError] when the node answers with an error or cannot be reached. */
        suspend fun request(method: String, params: JsonObject): JsonObject
    }

    /** The node refused a request or could not be asked; [code] is the node's error code, if any. */
    class RpcError(message: String, val code: String = "") : Exception(message)

    /** A chunk found in a box: who paid it in, and in which ledger. */
    class Found(val chunk: UByteArray, val sender: String, val ledger: Long)

    /** Per box, the newest validated ledger already read. */
    class ScanState(val seen: Map<String, Long> = emptyMap())

    sealed class IdentityLookup {
        class Found(val key: UByteArray) : IdentityLookup()
        class NotSetUp(val accountExists: Boolean) : IdentityLookup()
        class CouldNotTell(val reason: String) : IdentityLookup()
    }

    enum class Outcome { APPLIED, QUEUED, PENDING, FAILED }

    /** What [submit] heard back. */
    class Submitted(
        val accepted: Boolean,
        val engineResult: String,
        val hash: String,
        val outcome: Outcome,
    )

    /** A message sent as one batch. */
    class Sent(
        val hash: String,
        val chunks: Int,
        val perTxFee: Long,
        val priceDrops: Int,
        val shares: IntArray,
        val queued: Boolean,
        val lastLedger: Long,
    )

    /** Pages of a box's history read per scan, at most. */
    private const val MAX_PAGES = 20
    private const val PAGE = 200

    // ---- reading ----

    suspend fun lookupIdentity(rpc: Rpc, addr: String): IdentityLookup {
        val data = try {
            accountData(rpc, addr) ?: return IdentityLookup.NotSetUp(false)
        } catch (e: RpcError) {
            return IdentityLookup.CouldNotTell(e.message ?: e.code)
        }
        val hex = data.str("MessageKey") ?: return IdentityLookup.NotSetUp(true)
        val key = try {
            Wire.hexToBytes(hex)
        } catch (e: Exception) {
            return IdentityLookup.NotSetUp(true)
        }
        // Only an Ed25519 key (0xED and 32 bytes) can open messages.
        if (key.size != Crypto.MESSAGE_KEY_LEN || key[0] != 0xEDu.toUByte()) return IdentityLookup.NotSetUp(true)
        return IdentityLookup.Found(key)
    }

    /** The account's XRP balance in drops; 0 for an account that does not exist. */
    suspend fun balanceDrops(rpc: Rpc, addr: String): Long =
        accountData(rpc, addr)?.str("Balance")?.toLongOrNull() ?: 0L

    /** The fee one plain transaction needs now: the open ledger's fee, never below the base fee. */
    suspend fun baseFeeDrops(rpc: Rpc): Long {
        val drops = rpc.request("fee", JsonObject(emptyMap()))["drops"] as? JsonObject
            ?: throw RpcError("the node did not say what a transaction costs")
        val base = drops.str("base_fee")?.toLongOrNull() ?: 10L
        val open = drops.str("open_ledger_fee")?.toLongOrNull() ?: base
        return maxOf(base, open)
    }

    /** The index of the ledger now being built. */
    suspend fun currentLedger(rpc: Rpc): Long =
        rpc.request("ledger_current", JsonObject(emptyMap())).long("ledger_current_index")
            ?: throw RpcError("the node did not say which ledger is current")

    /** The account's next sequence number, counting what is already queued. */
    suspend fun nextSequence(rpc: Rpc, addr: String): Long {
        val result = rpc.request("account_info", params("account" to addr, "ledger_index" to "current", "queue" to true))
        val data = result["account_data"] as? JsonObject ?: throw RpcError("$addr has no account data")
        val seq = data.long("Sequence") ?: throw RpcError("$addr has no sequence")
        val queued = (result["queue_data"] as? JsonObject)?.long("txn_count") ?: 0L
        return seq + queued
    }

    /** The ledger [hash] succeeded in, once validated; null while it is not (or if it failed). */
    suspend fun validatedAt(rpc: Rpc, hash: String): Long? {
        val tx = try {
            rpc.request("tx", params("transaction" to hash))
        } catch (e: RpcError) {
            if (e.code == "txnNotFound") return null
            throw e
        }
        if ((tx["validated"] as? JsonPrimitive)?.booleanOrNull != true) return null
        val meta = tx["meta"] as? JsonObject ?: return null
        if (meta.str("TransactionResult") != "tesSUCCESS") return null
        return tx.long("ledger_index") ?: (tx["tx_json"] as? JsonObject)?.long("ledger_index")
    }

    /** Whether the network has the Batch amendment enabled, which messages need. */
    suspend fun batchEnabled(rpc: Rpc): Boolean {
        val result = rpc.request("feature", params("feature" to "Batch"))
        return result.values.any { entry ->
            entry is JsonObject && entry.str("name") == "Batch" &&
                (entry["enabled"] as? JsonPrimitive)?.booleanOrNull == true
        }
    }

    /**
     * Read every box for message chunks in ledgers not yet seen. A box read for the first
     * time gives only its latest page.
     */
    suspend fun scanBoxes(rpc: Rpc, pool: List<String>, state: ScanState): Pair<List<Found>, ScanState> {
        val found = mutableListOf<Found>()
        val seen = state.seen.toMutableMap()
        val memoType = Wire.memoTypeHex()
        for (box in pool.distinct()) {
            val since = state.seen[box]
            var newest = since ?: 0L
            var marker: JsonElement? = null
            var pages = 0
            do {
                val page = rpc.request("account_tx", buildJsonObject {
                    put("account", box)
                    put("ledger_index_min", if (since != null) since + 1 else -1L)
                    put("ledger_index_max", -1)
                    put("limit", PAGE)
                    marker?.let { put("marker", it) }
                })
                for (t in transactions(page)) {
                    newest = maxOf(newest, t.ledger)
                    if (t.destination != box) continue
                    for ((type, data) in t.memos) {
                        if (!type.equals(memoType, ignoreCase = true)) continue
                        val chunk = try {
                            Wire.fromMemo(type, data)
                        } catch (e: Wire.NotOurs) {
                            continue
                        }
                        found += Found(chunk, t.account, t.ledger)
                    }
                }
                marker = page["marker"]
                pages++
            } while (since != null && marker != null && pages < MAX_PAGES)
            if (newest > 0L) seen[box] = newest
        }
        return found to ScanState(seen)
    }

    /** Chunks by message id: the first 8 bytes of every chunk. */
    fun groupMessages(found: List<Found>): Map<String, List<Found>> =
        found.groupBy { Groups.hexOf(it.chunk.copyOfRange(0, 8)) }

    /** The latest [limit] validated transactions of [box], as the node sent them. */
    suspend fun rawAccountTx(rpc: Rpc, box: String, limit: Int): JsonObject =
        rpc.request("account_tx", params("account" to box, "ledger_index_min" to -1, "ledger_index_max" to -1, "limit" to limit))

    /** The memos of [memoTypeHex] in a page from [rawAccountTx]. */
    fun memosOfType(page: JsonObject, memoTypeHex: String): List<Client.Memo> =
        transactions(page).flatMap { t ->
            t.memos.filter { it.first.equals(memoTypeHex, ignoreCase = true) }.mapNotNull { (_, data) ->
                try {
                    Client.Memo(Wire.hexToBytes(data), t.account, t.ledger)
                } catch (e: Exception) {
                    null
                }
            }
        }

    // ---- building ----

    /** An AccountSet that publishes [messageKey]. */
    fun accountSetFields(
        addr: String, messageKey: UByteArray, seq: Long, fee: Long, lastLedger: Long,
    ): List<Pair<Xrpl.Field, Xrpl.Value>> = listOf(
        Xrpl.Field.TransactionType to Xrpl.Value.U16(Xrpl.TT_ACCOUNT_SET),
        Xrpl.Field.Account to Xrpl.Value.Account(Xrpl.decodeAddress(addr)),
        Xrpl.Field.Sequence to Xrpl.Value.U32(seq),
        Xrpl.Field.Fee to Xrpl.Value.Drops(fee),
        Xrpl.Field.LastLedgerSequence to Xrpl.Value.U32(lastLedger),
        Xrpl.Field.MessageKey to Xrpl.Value.Blob(messageKey),
    )

    /** A payment of [drops] to [box] carrying one memo. */
    fun paymentFields(
        addr: String, box: String, drops: Long = 500L, seq: Long, fee: Long, last: Long,
        memoTypeHex: String, dataHex: String,
    ): List<Pair<Xrpl.Field, Xrpl.Value>> = listOf(
        Xrpl.Field.TransactionType to Xrpl.Value.U16(Xrpl.TT_PAYMENT),
        Xrpl.Field.Account to Xrpl.Value.Account(Xrpl.decodeAddress(addr)),
        Xrpl.Field.Destination to Xrpl.Value.Account(Xrpl.decodeAddress(box)),
        Xrpl.Field.Amount to Xrpl.Value.Drops(drops),
        Xrpl.Field.Sequence to Xrpl.Value.U32(seq),
        Xrpl.Field.Fee to Xrpl.Value.Drops(fee),
        Xrpl.Field.LastLedgerSequence to Xrpl.Value.U32(last),
        Xrpl.Field.Memos to memos(Wire.hexToBytes(memoTypeHex), Wire.hexToBytes(dataHex)),
    )

    /** A batch pays twice the base fee plus one base fee for each inner transaction. */
    fun batchFeeDrops(baseFee: Long, n: Int): Long = baseFee * (n + 2)

    /**
     * An all-or-nothing Batch: one payment per chunk, each to a box picked at random and paying
     * its share, with sequences following the batch's own [seq].
     */
    fun buildBatch(
        addr: String, chunks: List<UByteArray>, boxes: List<String>, shares: IntArray,
        seq: Long, perTx: Long, last: Long, random: Random = SecureRandom,
    ): List<Pair<Xrpl.Field, Xrpl.Value>> {
        require(chunks.size == shares.size) { "one share per chunk" }
        val account = Xrpl.decodeAddress(addr)
        val memoType = Wire.hexToBytes(Wire.memoTypeHex())
        val inner = chunks.mapIndexed { i, chunk ->
            listOf(
                Xrpl.Field.TransactionType to Xrpl.Value.U16(Xrpl.TT_PAYMENT),
                Xrpl.Field.Flags to Xrpl.Value.U32(Xrpl.TF_INNER_BATCH_TXN.toLong()),
                Xrpl.Field.Account to Xrpl.Value.Account(account),
                Xrpl.Field.Destination to Xrpl.Value.Account(Xrpl.decodeAddress(boxes[random.nextInt(boxes.size)])),
                Xrpl.Field.Amount to Xrpl.Value.Drops(shares[i].toLong()),
                Xrpl.Field.Sequence to Xrpl.Value.U32(seq + 1 + i),
                Xrpl.Field.Fee to Xrpl.Value.Drops(0),
                Xrpl.Field.SigningPubKey to Xrpl.Value.Blob(UByteArray(0)),
                Xrpl.Field.Memos to memos(memoType, chunk),
            )
        }
        return listOf(
            Xrpl.Field.TransactionType to Xrpl.Value.U16(Xrpl.TT_BATCH),
            Xrpl.Field.Flags to Xrpl.Value.U32(Xrpl.TF_ALL_OR_NOTHING.toLong()),
            Xrpl.Field.Account to Xrpl.Value.Account(account),
            Xrpl.Field.Sequence to Xrpl.Value.U32(seq),
            Xrpl.Field.Fee to Xrpl.Value.Drops(perTx),
            Xrpl.Field.LastLedgerSequence to Xrpl.Value.U32(last),
            Xrpl.Field.RawTransactions to Xrpl.Value.Arr(Xrpl.Field.RawTransaction, inner),
        )
    }

    /** Hand a signed transaction to the network. */
    suspend fun submit(rpc: Rpc, signed: Xrpl.Signed): Submitted {
        val result = rpc.request("submit", params("tx_blob" to signed.blobHex))
        val engine = result.str("engine_result") ?: "unknown"
        val queued = (result["queued"] as? JsonPrimitive)?.booleanOrNull == true
        val outcome = when {
            engine == "terQUEUED" || queued -> Outcome.QUEUED
            engine.startsWith("tes") -> Outcome.APPLIED
            engine.startsWith("ter") -> Outcome.PENDING
            else -> Outcome.FAILED
        }
        val accepted = (result["accepted"] as? JsonPrimitive)?.booleanOrNull ?: (outcome != Outcome.FAILED)
        val hash = (result["tx_json"] as? JsonObject)?.str("hash") ?: signed.hashHex
        return Submitted(accepted, engine, hash, outcome)
    }

    // ---- internals ----

    private fun memos(type: UByteArray, data: UByteArray): Xrpl.Value =
        Xrpl.Value.Arr(
            Xrpl.Field.Memo,
            listOf(listOf(Xrpl.Field.MemoType to Xrpl.Value.Blob(type), Xrpl.Field.MemoData to Xrpl.Value.Blob(data))),
        )

    /** account_info's account_data, or null when the account does not exist. */
    private suspend fun accountData(rpc: Rpc, addr: String): JsonObject? = try {
        rpc.request("account_info", params("account" to addr, "ledger_index" to "validated"))["account_data"] as? JsonObject
            ?: throw RpcError("$addr has no account data")
    } catch (e: RpcError) {
        if (e.code == "actNotFound") null else throw e
    }

    /** A validated, successful transaction from an account_tx page, reduced to what is read here. */
    private class Tx(val account: String, val destination: String?, val ledger: Long, val memos: List<Pair<String, String>>)

    private fun transactions(page: JsonObject): List<Tx> =
        (page["transactions"] as? JsonArray).orEmpty().mapNotNull { el ->
            val entry = el as? JsonObject ?: return@mapNotNull null
            if ((entry["validated"] as? JsonPrimitive)?.booleanOrNull != true) return@mapNotNull null
            if ((entry["meta"] as? JsonObject)?.str("TransactionResult") != "tesSUCCESS") return@mapNotNull null
            // API v2 puts the transaction under tx_json, v1 under tx.
            val tx = (entry["tx_json"] ?: entry["tx"]) as? JsonObject ?: return@mapNotNull null
            val account = tx.str("Account") ?: return@mapNotNull null
            val ledger = entry.long("ledger_index") ?: tx.long("ledger_index") ?: return@mapNotNull null
            val memos = (tx["Memos"] as? JsonArray).orEmpty().mapNotNull {
                val memo = (it as? JsonObject)?.get("Memo") as? JsonObject ?: return@mapNotNull null
                val type = memo.str("MemoType") ?: return@mapNotNull null
                type to (memo.str("MemoData") ?: "")
            }
            Tx(account, tx.str("Destination"), ledger, memos)
        }

    private fun params(vararg kv: Pair<String, Any>): JsonObject = buildJsonObject {
        for ((k, v) in kv) when (v) {
            is String -> put(k, v)
            is Int -> put(k, v)
            is Long -> put(k, v)
            is Boolean -> put(k, v)
            else -> put(k, v.toString())
        }
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
}
