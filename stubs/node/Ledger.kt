// Stand-in for the XRPL node (and faucet) for runs on this machine: the ledger state and the transaction engine.
package stubs.node

import com.ionspin.kotlin.crypto.signature.Signature
import fr.acinq.secp256k1.Secp256k1
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import wallet.app.MsgNet

internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
internal fun JsonObject.o(k: String) = this[k] as? JsonObject
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}
/** A JSON object from pairs; null values are left out. */
internal fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.filter { it.second != null }.associate { it.first to j(it.second) })

internal val MC = MathContext(34)

/** An amount: XRP in drops (currency "XRP", no issuer), or an issued token. */
data class Amt(val cur: String, val iss: String?, val v: BigDecimal) {
    val xrp get() = iss == null
    val asset get() = cur to iss
    fun json(): JsonElement = if (xrp) JsonPrimitive(v.setScale(0, RoundingMode.DOWN).toPlainString())
        else obj("currency" to cur, "issuer" to iss, "value" to fmt(v))
    fun with(x: BigDecimal) = Amt(cur, iss, if (xrp) x.setScale(0, RoundingMode.DOWN) else x.round(MathContext(16)))

    companion object {
        fun of(e: JsonElement?): Amt? {
            if (e is JsonPrimitive) return e.contentOrNull?.toBigDecimalOrNull()?.let { Amt("XRP", null, it) }
            if (e !is JsonObject) return null
            return Amt(e.s("currency") ?: return null, e.s("issuer"), e.s("value")?.toBigDecimalOrNull() ?: return null)
        }
        // Always plain decimal notation, whereas rippled writes very large or very small token
        // values in scientific notation.
        fun fmt(v: BigDecimal): String = if (v.signum() == 0) "0" else v.round(MathContext(16)).stripTrailingZeros().toPlainString()
        fun issue(a: Pair<String, String?>) = if (a.second == null) obj("currency" to "XRP") else obj("currency" to a.first, "issuer" to a.second)
        fun assetOf(issue: JsonObject?): Pair<String, String?>? = issue?.s("currency")?.let { it to if (it == "XRP") null else issue.s("issuer") }
    }
}

/** A request the node refuses, with the API error code. */
class RpcError(val error: String, message: String) : Exception(message)

/** One transaction as the ledger keeps it: the JSON with its hash, its metadata, and the accounts it touched. */
class TxRecord(val tx: JsonObject, val meta: JsonObject, val ledger: Long, val date: Long, val accounts: Set<String>) {
    val hash get() = tx.s("hash")!!
    val result get() = meta.s("TransactionResult")!!
}

/** What one submit did: the engine result, and the transactions recorded when a ledger closed. */
class Submitted(val result: String, val tx: JsonObject, val records: List<TxRecord>)

/** The ledger: entries by index, the closed transactions, and the engine that applies new ones. */
class Ledger {
    val state = HashMap<String, JsonObject>()
    val txs = ArrayList<TxRecord>()
    val byHash = HashMap<String, TxRecord>()
    /** The last closed (and validated) ledger; the open one is the next. */
    var validated = 1000L
    /** Seconds added to the wall clock, so tests can move ledger time forward. */
    var timeShift = 0L
    var closeTime = now()
    private var internalCount = 0L
    internal var delivered: Amt? = null
    private var txIndex = 0

    /** The account that funds others, with all the XRP there is. */
    val genesis: String = Keys.address(Keys.accountIdFor(Codec.unhex("ED" + "00".repeat(31) + "01")))

    init {
        createAccount(genesis, 100_000_000_000L * DROPS)
        // The devnet's messaging pool accounts, which the real devnet holds, are here from the start.
        for (pool in MsgNet.DEVNET_POOL) createAccount(pool, 1000 * DROPS)
    }

    val open get() = validated + 1
    fun now() = System.currentTimeMillis() / 1000 - RIPPLE_EPOCH + timeShift

    // ---- indexes ----
    internal fun id(a: String) = Keys.accountId(a)
    private fun u32(v: Long) = ByteArray(4) { (v ushr (24 - 8 * it)).toByte() }
    internal fun idx(space: Int, vararg parts: ByteArray) = Codec.hex(Keys.sha512Half(byteArrayOf(0, space.toByte()), *parts))
    fun acctIdx(a: String) = idx(0x61, id(a))
    internal fun lowHigh(a: String, b: String): Pair<String, String> {
        val x = id(a); val y = id(b)
        for (i in 0 until 20) { val c = (x[i].toInt() and 0xff) - (y[i].toInt() and 0xff); if (c != 0) return if (c < 0) a to b else b to a }
        return a to b
    }
    fun lineIdx(a: String, b: String, cur: String) = lowHigh(a, b).let { (lo, hi) -> idx(0x72, id(lo), id(hi), Codec.currencyBytes(cur)) }
    internal fun seqIdx(space: Int, a: String, seq: Long) = idx(space, id(a), u32(seq))

    // ---- accounts ----
    fun root(a: String): JsonObject? = state[acctIdx(a)]
    fun drops(a: String) = root(a)!!.s("Balance")!!.toLong()
    fun owners(a: String) = root(a)?.l("OwnerCount") ?: 0L
    fun flags(a: String) = root(a)?.l("Flags") ?: 0L
    fun reserve(count: Long) = RESERVE_BASE + RESERVE_INC * count
    internal fun edit(i: String, f: MutableMap<String, JsonElement>.() -> Unit) { state[i] = JsonObject(state[i]!!.toMutableMap().apply(f)) }
    internal fun setDrops(a: String, v: Long) = edit(acctIdx(a)) { put("Balance", JsonPrimitive(v.toString())) }
    internal fun addOwner(a: String, d: Long) { if (root(a) != null) edit(acctIdx(a)) { put("OwnerCount", JsonPrimitive(owners(a) + d)) } }
    internal fun createAccount(a: String, drops: Long = 0L, extra: Map<String, JsonElement> = emptyMap()) {
        state[acctIdx(a)] = JsonObject(mapOf("LedgerEntryType" to j("AccountRoot"), "Account" to j(a), "Balance" to j(drops.toString()),
            "Sequence" to j(open), "OwnerCount" to j(0), "Flags" to j(0), "index" to j(acctIdx(a))) + extra)
    }

    // ---- trust lines ----
    fun line(a: String, b: String, cur: String) = state[lineIdx(a, b, cur)]
    /** [holder]'s balance of [issuer]'s [cur]: what the other side owes it. */
    fun bal(holder: String, issuer: String, cur: String): BigDecimal {
        val e = line(holder, issuer, cur) ?: return BigDecimal.ZERO
        val b = BigDecimal(e.o("Balance")!!.s("value"))
        return if (lowHigh(holder, issuer).first == holder) b else b.negate()
    }
    fun limit(holder: String, issuer: String, cur: String): BigDecimal {
        val e = line(holder, issuer, cur) ?: return BigDecimal.ZERO
        return BigDecimal(e.o(if (lowHigh(holder, issuer).first == holder) "LowLimit" else "HighLimit")!!.s("value"))
    }
    internal fun newLine(a: String, b: String, cur: String): String {
        val (lo, hi) = lowHigh(a, b)
        val i = lineIdx(a, b, cur)
        var fl = 0L
        if (flags(lo) and LSF_DEFAULT_RIPPLE == 0L) fl = fl or LSF_LOW_NO_RIPPLE
        if (flags(hi) and LSF_DEFAULT_RIPPLE == 0L) fl = fl or LSF_HIGH_NO_RIPPLE
        state[i] = obj("LedgerEntryType" to "RippleState", "Balance" to obj("currency" to cur, "issuer" to ACCOUNT_ONE, "value" to "0"),
            "LowLimit" to obj("currency" to cur, "issuer" to lo, "value" to "0"), "HighLimit" to obj("currency" to cur, "issuer" to hi, "value" to "0"),
            "Flags" to fl, "LowNode" to "0", "HighNode" to "0", "index" to i)
        return i
    }
    internal fun setBal(holder: String, issuer: String, cur: String, v: BigDecimal) {
        val i = lineIdx(holder, issuer, cur)
        if (state[i] == null) newLine(holder, issuer, cur)
        val low = if (lowHigh(holder, issuer).first == holder) v else v.negate()
        edit(i) { put("Balance", obj("currency" to cur, "issuer" to ACCOUNT_ONE, "value" to Amt.fmt(low))) }
        fixLine(i)
    }
    internal fun addBal(holder: String, issuer: String, cur: String, d: BigDecimal) = setBal(holder, issuer, cur, bal(holder, issuer, cur) + d)

    /** Sets each side's reserve flag (and owner count) from whether its side differs from the default; drops a line left at defaults. */
    internal fun fixLine(i: String) {
        val e = state[i] ?: return
        val b = BigDecimal(e.o("Balance")!!.s("value"))
        var fl = e.l("Flags") ?: 0L
        for (low in listOf(true, false)) {
            val side = e.o(if (low) "LowLimit" else "HighLimit")!!
            val acct = side.s("issuer")!!
            val nr = if (low) LSF_LOW_NO_RIPPLE else LSF_HIGH_NO_RIPPLE
            val res = if (low) LSF_LOW_RESERVE else LSF_HIGH_RESERVE
            val defaultNoRipple = flags(acct) and LSF_DEFAULT_RIPPLE == 0L
            val nonDefault = BigDecimal(side.s("value")).signum() > 0 || (if (low) b else b.negate()).signum() > 0 ||
                ((fl and nr != 0L) != defaultNoRipple)
            if (nonDefault != (fl and res != 0L)) { fl = fl xor res; addOwner(acct, if (nonDefault) 1 else -1) }
        }
        if (fl and (LSF_LOW_RESERVE or LSF_HIGH_RESERVE) == 0L && b.signum() == 0) state.remove(i)
        else edit(i) { put("Flags", JsonPrimitive(fl)) }
    }

    /** What [a] can spend of an asset: XRP above its reserve, or its token balance (without end for the issuer). */
    fun available(a: String, asset: Pair<String, String?>): BigDecimal {
        val r = root(a) ?: return BigDecimal.ZERO
        if (asset.second == null) return BigDecimal(drops(a) - if (r.s("AMMID") != null) 0 else reserve(owners(a))).max(BigDecimal.ZERO)
        if (asset.second == a) return BigDecimal("1e40")
        return bal(a, asset.second!!, asset.first).max(BigDecimal.ZERO)
    }

    /** Moves an amount from one account to another: XRP directly, a token through its issuer. */
    internal fun move(from: String, to: String, a: Amt) {
        if (a.v.signum() == 0 || from == to) return
        if (a.xrp) { val d = a.v.setScale(0, RoundingMode.DOWN).toLong(); setDrops(from, drops(from) - d); setDrops(to, drops(to) + d); return }
        val iss = a.iss!!
        if (from != iss) addBal(from, iss, a.cur, a.v.negate())
        if (to != iss) addBal(to, iss, a.cur, a.v)
    }

    /** The accounts whose owner directory holds [e]. */
    internal fun ownersOf(e: JsonObject): List<String> = when (e.s("LedgerEntryType")) {
        "RippleState" -> listOf(e.o("LowLimit")!!.s("issuer")!!, e.o("HighLimit")!!.s("issuer")!!)
        "Offer" -> listOf(e.s("Account")!!)
        "Escrow" -> listOfNotNull(e.s("Account"), e.s("Destination")).distinct()
        "NFTokenOffer" -> listOf(e.s("Owner")!!)
        "NFTokenPage" -> listOf(Keys.address(Codec.unhex(e.s("index")!!.take(40))))
        else -> emptyList()
    }
    /**
     * Found by scanning every entry: this ledger holds no DirectoryNode entries, unlike the real
     * one, so they never appear in metadata, and the LowNode, HighNode and OwnerNode fields stay
     * "0".
     */
    fun ownedBy(a: String) = state.values.filter { a in ownersOf(it) }.sortedBy { it.s("index") }

    // ---- submitting ----

    /** Checks and applies one signed transaction blob; every applied transaction closes a ledger. */
    fun submit(blobHex: String): Submitted {
        val blob = try { Codec.unhex(blobHex) } catch (e: Exception) { throw RpcError("invalidParams", "Invalid field 'tx_blob', not hex.") }
        val d = try { Codec.decode(blob) } catch (e: Exception) { throw RpcError("invalidTransaction", "fails local checks: ${e.message}") }
        val tx = d.json
        val pub = tx.s("SigningPubKey")?.let { Codec.unhex(it) } ?: throw RpcError("invalidTransaction", "fails local checks: no SigningPubKey.")
        val sig = tx.s("TxnSignature")?.let { Codec.unhex(it) }
        if (sig == null || !verify(pub, sig, d.signingData)) throw RpcError("invalidTransaction", "fails local checks: Invalid signature.")
        val hash = Codec.hex(Keys.sha512Half(PREFIX_TXN, blob))
        // Only the Account's master key passes; a transaction signed with the account's regular
        // key, which a real node accepts, gets tefBAD_AUTH here.
        if (Keys.address(Keys.accountIdFor(pub)) != tx.s("Account")) return done("tefBAD_AUTH", tx, hash, emptyList())
        return done(null, tx, hash, d.inner)
    }

    /** Applies an unsigned transaction from an account this node holds the keys of (the faucet's payments). */
    fun submitInternal(fields: JsonObject): Submitted {
        val a = fields.s("Account")!!
        val tx = JsonObject(fields + mapOf("Sequence" to j(root(a)!!.l("Sequence")), "Fee" to j(minFee(fields).toString()),
            "Flags" to (fields["Flags"] ?: j(0)), "SigningPubKey" to j("")))
        val hash = Codec.hex(Keys.sha512Half(PREFIX_TXN, "internal ${internalCount++} $tx".toByteArray()))
        return done(null, tx, hash, emptyList())
    }

    private fun done(early: String?, tx: JsonObject, hash: String, inner: List<ByteArray>): Submitted {
        txIndex = 0
        val records = mutableListOf<TxRecord>()
        val code = early ?: process(tx, hash, inner, records)
        for (r in records) { txs += r; byHash[r.hash] = r }
        // Unlike the real network, where a ledger closes every few seconds with all the
        // transactions of that interval, here validated advances on each submit that records
        // anything, so each ledger holds one transaction, or one Batch with its inner ones.
        if (records.isNotEmpty()) { validated++; closeTime = now() }
        return Submitted(code, JsonObject(tx + ("hash" to j(hash))), records)
    }

    private fun verify(pub: ByteArray, sig: ByteArray, data: ByteArray): Boolean = try {
        if (pub.size == 33 && pub[0] == 0xED.toByte()) {
            Signature.verifyDetached(sig.toUByteArray(), data.toUByteArray(), pub.copyOfRange(1, 33).toUByteArray()); true
        } else Secp256k1.verify(sig, Keys.sha512Half(data), pub)
    } catch (e: Exception) { false }

    /**
     * The fee never grows with load or with the size of an EscrowFinish fulfillment; a real node
     * asks extra fee for a fulfillment and raises the open-ledger fee as the ledger fills.
     */
    private fun minFee(tx: JsonObject): Long = when (tx.s("TransactionType")) {
        "AccountDelete", "AMMCreate" -> RESERVE_INC
        "Batch" -> BASE_FEE * (2 + ((tx["RawTransactions"] as? JsonArray)?.size ?: 0))
        else -> BASE_FEE
    }

    private fun snapshot() = HashMap(state)
    private fun restore(s: Map<String, JsonObject>) { state.clear(); state.putAll(s) }

    private fun process(tx: JsonObject, hash: String, inner: List<ByteArray>, records: MutableList<TxRecord>): String {
        val a = tx.s("Account") ?: return "temBAD_SRC_ACCOUNT"
        val r = root(a) ?: return "terNO_ACCOUNT"
        // A Sequence of 0 with a TicketSequence gives tefPAST_SEQ here because no tickets are
        // kept; a real node accepts a transaction on a ticket the account owns.
        val seq = tx.l("Sequence") ?: return "temBAD_SEQUENCE"
        if (seq < r.l("Sequence")!!) return "tefPAST_SEQ"
        // A later sequence is refused and dropped, whereas rippled holds such a transaction and
        // applies it once the earlier sequences arrive.
        if (seq > r.l("Sequence")!!) return "terPRE_SEQ"
        tx.l("LastLedgerSequence")?.let { if (it < open) return "tefMAX_LEDGER" }
        val fee = Amt.of(tx["Fee"])?.takeIf { it.xrp && it.v.signum() >= 0 }?.v?.toLong() ?: return "temBAD_FEE"
        if (fee < minFee(tx)) return "telINSUF_FEE_P"
        if (fee > drops(a)) return "terINSUF_FEE_B"
        val isBatch = tx.s("TransactionType") == "Batch"
        if (isBatch) batchCheck(tx, inner)?.let { return it }
        val before = snapshot()
        setDrops(a, drops(a) - fee)
        edit(acctIdx(a)) { put("Sequence", JsonPrimitive(seq + 1)) }
        if (isBatch) {
            records += record(tx, hash, before, "tesSUCCESS")
            records += batchRun(tx, inner)
            return "tesSUCCESS"
        }
        val afterFee = snapshot()
        val res = applyOne(tx)
        when {
            res.startsWith("tes") -> {}
            res.startsWith("tec") -> restore(afterFee)
            else -> { restore(before); return res }
        }
        records += record(tx, hash, before, res)
        return res
    }

    private fun applyOne(tx: JsonObject): String {
        delivered = null
        return try {
            // Types the codec knows but this switch lacks (SetRegularKey, TicketCreate,
            // SignerListSet, NFTokenBurn and AMMBid) give temDISABLED here, whereas a real node
            // applies them.
            when (tx.s("TransactionType")) {
                "Payment" -> payment(tx)
                "TrustSet" -> trustSet(tx)
                "AccountSet" -> accountSet(tx)
                "AccountDelete" -> accountDelete(tx)
                "EscrowCreate" -> escrowCreate(tx)
                "EscrowFinish" -> escrowFinish(tx)
                "EscrowCancel" -> escrowCancel(tx)
                "OfferCreate" -> offerCreate(tx)
                "OfferCancel" -> offerCancel(tx)
                "AMMCreate" -> ammCreate(tx)
                "AMMDeposit" -> ammDeposit(tx)
                "AMMWithdraw" -> ammWithdraw(tx)
                "AMMVote" -> ammVote(tx)
                "NFTokenMint" -> nftMint(tx)
                "NFTokenCreateOffer" -> nftCreateOffer(tx)
                "NFTokenAcceptOffer" -> nftAcceptOffer(tx)
                "NFTokenCancelOffer" -> nftCancelOffer(tx)
                else -> "temDISABLED"
            }
        } catch (e: ArithmeticException) { "tecINTERNAL" }
    }

    /** A Batch: its inner transactions, unsigned and fee-free, applied by the outer one's flags. */
    private fun innerTxs(tx: JsonObject) = (tx["RawTransactions"] as? JsonArray)?.map { (it as JsonObject).o("RawTransaction")!! }

    private fun batchCheck(tx: JsonObject, inner: List<ByteArray>): String? {
        if (Integer.bitCount(((tx.l("Flags") ?: 0L) and 0xF0000L).toInt()) != 1) return "temINVALID_FLAG"
        val txs = innerTxs(tx) ?: return "temMALFORMED"
        if (txs.size < 2 || txs.size > 8 || txs.size != inner.size) return "temARRAY_TOO_LARGE"
        for (t in txs) {
            if ((t.l("Flags") ?: 0L) and TF_INNER_BATCH == 0L || t.s("Fee") != "0" || !t.s("SigningPubKey").isNullOrEmpty() ||
                t["TxnSignature"] != null || t.s("TransactionType") == "Batch") return "temINVALID_INNER_BATCH"
            // Every inner transaction must come from the outer account here, whereas a real Batch
            // also carries other accounts' transactions, signed through BatchSigners.
            if (t.s("Account") != tx.s("Account")) return "temBAD_SIGNER"
        }
        return null
    }

    private fun batchRun(tx: JsonObject, inner: List<ByteArray>): List<TxRecord> {
        val a = tx.s("Account")!!
        val mode = (tx.l("Flags") ?: 0L) and 0xF0000L
        val txs = innerTxs(tx)!!
        val start = snapshot()
        val kept = mutableListOf<TxRecord>()
        for ((n, t) in txs.withIndex()) {
            val before = snapshot()
            val seq = t.l("Sequence")
            val res = if (seq != root(a)!!.l("Sequence")) "tefPAST_SEQ" else {
                edit(acctIdx(a)) { put("Sequence", JsonPrimitive(seq!! + 1)) }
                applyOne(t)
            }
            val ok = res.startsWith("tes")
            if (!ok) restore(before)
            if (ok || res.startsWith("tec")) {
                if (res.startsWith("tec")) edit(acctIdx(a)) { put("Sequence", JsonPrimitive(seq!! + 1)) }
                kept += record(t, Codec.hex(Keys.sha512Half(PREFIX_TXN, inner[n])), before, res)
            }
            if (mode == TF_ALL_OR_NOTHING && !ok) { restore(start); txIndex -= kept.size; kept.clear(); break }
            if (mode == TF_ONLY_ONE && ok) break
            if (mode == TF_UNTIL_FAILURE && !ok) break
        }
        return kept
    }

    /** Closes one transaction into the ledger: its metadata from the entries it changed, then threads those entries. */
    private fun record(tx: JsonObject, hash: String, before: Map<String, JsonObject>, res: String): TxRecord {
        val ledger = open
        val nodes = (before.keys + state.keys).toSortedSet().mapNotNull { i ->
            val a = before[i]; val b = state[i]
            fun fields(e: JsonObject) = JsonObject(e - setOf("index", "LedgerEntryType", "PreviousTxnID", "PreviousTxnLgrSeq"))
            when {
                a == b -> null
                a == null -> obj("CreatedNode" to obj("LedgerEntryType" to b!!.s("LedgerEntryType"), "LedgerIndex" to i, "NewFields" to fields(b)))
                b == null -> obj("DeletedNode" to obj("LedgerEntryType" to a.s("LedgerEntryType"), "LedgerIndex" to i, "FinalFields" to fields(a)))
                else -> obj("ModifiedNode" to obj("LedgerEntryType" to b.s("LedgerEntryType"), "LedgerIndex" to i,
                    "FinalFields" to fields(b), "PreviousFields" to JsonObject(fields(a).filter { (k, v) -> b[k] != v }),
                    "PreviousTxnID" to a.s("PreviousTxnID"), "PreviousTxnLgrSeq" to a.l("PreviousTxnLgrSeq")))
            }
        }
        for (i in state.keys.toList()) if (before[i] != state[i]) edit(i) { put("PreviousTxnID", j(hash)); put("PreviousTxnLgrSeq", j(ledger)) }
        val type = tx.s("TransactionType")
        val meta = obj("AffectedNodes" to nodes, "TransactionIndex" to txIndex++, "TransactionResult" to res,
            "delivered_amount" to if (type == "Payment" || type == "AccountDelete") delivered?.json() else null)
        var json = JsonObject(tx + mapOf("hash" to j(hash)))
        if (type == "Payment" && tx["Amount"] != null) json = JsonObject(json + ("DeliverMax" to tx["Amount"]!!))
        val touched = linkedSetOf<String>()
        listOf("Account", "Destination", "Owner").forEach { k -> tx.s(k)?.let(touched::add) }
        for (n in nodes) {
            val inner = n.values.first() as JsonObject
            for (k in listOf("FinalFields", "NewFields", "PreviousFields")) {
                val f = inner.o(k) ?: continue
                listOf("Account", "Owner", "Destination").forEach { x -> f.s(x)?.let(touched::add) }
                listOf("LowLimit", "HighLimit").forEach { x -> f.o(x)?.s("issuer")?.let(touched::add) }
            }
            if (inner.s("LedgerEntryType") == "NFTokenPage") touched += Keys.address(Codec.unhex(inner.s("LedgerIndex")!!.take(40)))
        }
        return TxRecord(json, meta, ledger, now(), touched)
    }

    // ---- transactions ----

    private fun destCheck(dst: String, tx: JsonObject): String? {
        val f = flags(dst)
        if (f and LSF_REQUIRE_DEST_TAG != 0L && tx["DestinationTag"] == null) return "tecDST_TAG_NEEDED"
        // Any other sender is refused, whereas a real node also lets through senders the
        // destination has preauthorized with DepositPreauth.
        if (f and LSF_DEPOSIT_AUTH != 0L && dst != tx.s("Account")) return "tecNO_PERMISSION"
        return null
    }

    private fun payment(tx: JsonObject): String {
        val src = tx.s("Account")!!
        val dst = tx.s("Destination") ?: return "temDST_NEEDED"
        val amt = Amt.of(tx["Amount"] ?: tx["DeliverMax"]) ?: return "temBAD_AMOUNT"
        if (amt.v.signum() <= 0) return "temBAD_AMOUNT"
        val partial = (tx.l("Flags") ?: 0L) and TF_PARTIAL_PAYMENT != 0L
        val sendMax = Amt.of(tx["SendMax"])
        if (src == dst) return if (sendMax == null) "temREDUNDANT" else "tecPATH_DRY"
        if (amt.xrp) {
            if (partial) return "temBAD_SEND_XRP_PARTIAL"
            if (sendMax != null) return if (sendMax.xrp) "temBAD_SEND_XRP_MAX" else "tecPATH_DRY"
            val d = amt.v.toLong()
            if (root(dst) == null) { if (d < RESERVE_BASE) return "tecNO_DST_INSUF_XRP" } else destCheck(dst, tx)?.let { return it }
            if (drops(src) - reserve(owners(src)) < d) return "tecUNFUNDED_PAYMENT"
            if (root(dst) == null) createAccount(dst)
            move(src, dst, amt); delivered = amt
            return "tesSUCCESS"
        }
        // Payments stay in one currency: a SendMax in another currency, an XRP Amount with a token
        // SendMax, or a self-payment with SendMax ends in tecPATH_DRY, and no order book or AMM is
        // consulted, whereas a real node converts through the DEX.
        if (sendMax != null && (sendMax.cur != amt.cur || (sendMax.iss != amt.iss && sendMax.iss != src))) return "tecPATH_DRY"
        if (root(dst) == null) return "tecNO_DST"
        destCheck(dst, tx)?.let { return it }
        val iss = amt.iss!!
        if (root(iss) == null) return "tecPATH_DRY"
        val rate = if (src == iss || dst == iss) BigDecimal.ONE else BigDecimal(root(iss)!!.l("TransferRate") ?: 1_000_000_000L).divide(BigDecimal(1_000_000_000L), MC)
        var deliver = amt.v
        if (dst != iss) {
            if (line(dst, iss, amt.cur) == null) return "tecPATH_DRY"
            deliver = deliver.min((limit(dst, iss, amt.cur) - bal(dst, iss, amt.cur)).max(BigDecimal.ZERO))
        }
        if (src != iss) {
            val l = line(src, iss, amt.cur) ?: return "tecPATH_DRY"
            if (dst != iss) {
                val d = line(dst, iss, amt.cur)!!
                fun issuerNoRipple(e: JsonObject) = e.l("Flags")!! and (if (e.o("LowLimit")!!.s("issuer") == iss) LSF_LOW_NO_RIPPLE else LSF_HIGH_NO_RIPPLE) != 0L
                if (issuerNoRipple(l) && issuerNoRipple(d)) return "tecPATH_DRY"
            }
            val spend = bal(src, iss, amt.cur).max(BigDecimal.ZERO).min(sendMax?.v ?: amt.v)
            deliver = deliver.min(spend.divide(rate, MC))
        }
        deliver = deliver.round(MathContext(16, RoundingMode.DOWN))
        if (deliver.signum() <= 0) return "tecPATH_DRY"
        if (deliver < amt.v) {
            if (!partial) return "tecPATH_PARTIAL"
            Amt.of(tx["DeliverMin"])?.let { if (deliver < it.v) return "tecPATH_PARTIAL" }
        }
        if (src != iss) addBal(src, iss, amt.cur, deliver.multiply(rate, MC).round(MathContext(16, RoundingMode.UP)).negate())
        if (dst != iss) addBal(dst, iss, amt.cur, deliver)
        delivered = amt.with(deliver)
        return "tesSUCCESS"
    }

    private fun trustSet(tx: JsonObject): String {
        val a = tx.s("Account")!!
        val lim = Amt.of(tx["LimitAmount"])?.takeIf { !it.xrp } ?: return "temBAD_LIMIT"
        if (lim.v.signum() < 0) return "temBAD_LIMIT"
        val peer = lim.iss!!
        if (peer == a) return "temDST_IS_SRC"
        if (root(peer) == null) return "tecNO_DST"
        val flags = tx.l("Flags") ?: 0L
        var i = lineIdx(a, peer, lim.cur)
        val isNew = state[i] == null
        if (isNew) {
            val oc = owners(a)
            if (oc >= 2 && drops(a) < reserve(oc + 1)) return "tecNO_LINE_INSUF_RESERVE"
            i = newLine(a, peer, lim.cur)
        }
        val low = lowHigh(a, peer).first == a
        val nr = if (low) LSF_LOW_NO_RIPPLE else LSF_HIGH_NO_RIPPLE
        edit(i) {
            put(if (low) "LowLimit" else "HighLimit", obj("currency" to lim.cur, "issuer" to a, "value" to Amt.fmt(lim.v)))
            var fl = (this["Flags"] as JsonPrimitive).longOrNull!!
            if (flags and TF_SET_NO_RIPPLE != 0L) fl = fl or nr
            if (flags and TF_CLEAR_NO_RIPPLE != 0L) fl = fl and nr.inv()
            // Only the NoRipple flags are read; tfSetfAuth, tfSetFreeze and tfClearFreeze are
            // ignored here, whereas a real node authorizes or freezes the line.
            put("Flags", JsonPrimitive(fl))
            // Qualities are stored but never applied to payments here, whereas a real node scales
            // amounts crossing the line by them.
            tx.l("QualityIn")?.let { put(if (low) "LowQualityIn" else "HighQualityIn", JsonPrimitive(it)) }
            tx.l("QualityOut")?.let { put(if (low) "LowQualityOut" else "HighQualityOut", JsonPrimitive(it)) }
        }
        fixLine(i)
        return if (isNew && state[i] == null) "tecNO_LINE_REDUNDANT" else "tesSUCCESS"
    }

    private fun accountSet(tx: JsonObject): String {
        val a = tx.s("Account")!!
        val set = tx.l("SetFlag"); val clear = tx.l("ClearFlag")
        if (set != null && set == clear) return "temINVALID_FLAG"
        // Always refused, because no regular key or signer list can exist here; a real node allows
        // disabling the master key once one of those is set.
        if (set == 4L) return "tecNO_ALTERNATIVE_KEY"
        tx.l("TransferRate")?.let { if (it != 0L && it !in 1_000_000_000L..2_000_000_000L) return "temBAD_TRANSFER_RATE" }
        val tf = tx.l("Flags") ?: 0L
        edit(acctIdx(a)) {
            var f = (this["Flags"] as JsonPrimitive).longOrNull!!
            set?.let { ASF[it.toInt()]?.let { b -> f = f or b } }
            clear?.let { ASF[it.toInt()]?.let { b -> f = f and b.inv() } }
            for ((on, off, bit) in listOf(Triple(0x10000L, 0x20000L, LSF_REQUIRE_DEST_TAG), Triple(0x40000L, 0x80000L, 0x40000L), Triple(0x100000L, 0x200000L, 0x80000L))) {
                if (tf and on != 0L) f = f or bit
                if (tf and off != 0L) f = f and bit.inv()
            }
            put("Flags", JsonPrimitive(f))
            fun field(k: String, cleared: (String) -> Boolean) = tx.s(k)?.let { v -> if (cleared(v)) remove(k) else put(k, JsonPrimitive(v)) }
            field("Domain") { it.isEmpty() }
            field("MessageKey") { it.isEmpty() }
            field("WalletLocator") { it.all { c -> c == '0' } }
            field("EmailHash") { it.all { c -> c == '0' } }
            tx.l("TransferRate")?.let { if (it == 0L || it == 1_000_000_000L) remove("TransferRate") else put("TransferRate", JsonPrimitive(it)) }
            if (set == 10L) tx.s("NFTokenMinter")?.let { put("NFTokenMinter", JsonPrimitive(it)) }
            if (clear == 10L) remove("NFTokenMinter")
        }
        return "tesSUCCESS"
    }

    private fun accountDelete(tx: JsonObject): String {
        val a = tx.s("Account")!!
        val dst = tx.s("Destination") ?: return "temDST_NEEDED"
        if (dst == a) return "temDST_IS_SRC"
        if (root(dst) == null) return "tecNO_DST"
        destCheck(dst, tx)?.let { return it }
        if (root(a)!!.l("Sequence")!! - 1 + DELETE_WAIT > open) return "tecTOO_SOON"
        val owned = ownedBy(a)
        if (owned.any { it.s("LedgerEntryType") !in setOf("Offer", "NFTokenOffer", "Ticket", "SignerList", "DepositPreauth") }) return "tecHAS_OBLIGATIONS"
        for (e in owned) state.remove(e.s("index"))
        val left = drops(a)
        setDrops(dst, drops(dst) + left)
        state.remove(acctIdx(a))
        delivered = Amt("XRP", null, BigDecimal(left))
        return "tesSUCCESS"
    }

    private fun escrowCreate(tx: JsonObject): String {
        val a = tx.s("Account")!!
        val amt = Amt.of(tx["Amount"])?.takeIf { it.v.signum() > 0 } ?: return "temBAD_AMOUNT"
        val dst = tx.s("Destination") ?: return "temDST_NEEDED"
        val finish = tx.l("FinishAfter"); val cancel = tx.l("CancelAfter")
        if (finish == null && cancel == null) return "temBAD_EXPIRATION"
        if (finish != null && cancel != null && cancel <= finish) return "temBAD_EXPIRATION"
        if (finish == null && tx["Condition"] == null) return "temMALFORMED"
        if ((cancel != null && cancel <= closeTime) || (finish != null && finish <= closeTime)) return "tecNO_PERMISSION"
        if (root(dst) == null) return "tecNO_DST"
        destCheck(dst, tx)?.let { return it }
        if (drops(a) < reserve(owners(a) + 1)) return "tecINSUFFICIENT_RESERVE"
        if (amt.xrp) {
            if (drops(a) - reserve(owners(a) + 1) < amt.v.toLong()) return "tecUNFUNDED"
            setDrops(a, drops(a) - amt.v.toLong())
        } else {
            val iss = amt.iss!!
            if (a == iss || flags(iss) and LSF_ALLOW_TRUSTLINE_LOCKING == 0L) return "tecNO_PERMISSION"
            if (bal(a, iss, amt.cur) < amt.v) return "tecINSUFFICIENT_FUNDS"
            addBal(a, iss, amt.cur, amt.v.negate())
        }
        val i = seqIdx(0x75, a, tx.l("Sequence")!!)
        state[i] = obj("LedgerEntryType" to "Escrow", "Account" to a, "Destination" to dst, "Amount" to amt.json(), "FinishAfter" to finish,
            "CancelAfter" to cancel, "Condition" to tx.s("Condition"), "DestinationTag" to tx.l("DestinationTag"), "SourceTag" to tx.l("SourceTag"),
            "Flags" to 0, "OwnerNode" to "0", "index" to i)
        addOwner(a, 1)
        return "tesSUCCESS"
    }

    private fun escrow(tx: JsonObject): JsonObject? = tx.s("Owner")?.let { o -> tx.l("OfferSequence")?.let { state[seqIdx(0x75, o, it)] } }

    private fun escrowFinish(tx: JsonObject): String {
        val e = escrow(tx) ?: return "tecNO_TARGET"
        e.l("FinishAfter")?.let { if (closeTime <= it) return "tecNO_PERMISSION" }
        e.l("CancelAfter")?.let { if (closeTime > it) return "tecNO_PERMISSION" }
        val cond = e.s("Condition")
        val ful = tx.s("Fulfillment")
        if ((cond == null) != (ful == null) || (cond != null && !fulfills(cond, ful!!))) return "tecCRYPTOCONDITION_ERROR"
        val dst = e.s("Destination")!!
        if (root(dst) == null) return "tecNO_DST"
        val amt = Amt.of(e["Amount"])!!
        if (amt.xrp) setDrops(dst, drops(dst) + amt.v.toLong()) else if (dst != amt.iss) addBal(dst, amt.iss!!, amt.cur, amt.v)
        state.remove(e.s("index")); addOwner(e.s("Account")!!, -1)
        return "tesSUCCESS"
    }

    /** A PREIMAGE-SHA-256 fulfillment against its condition. */
    private fun fulfills(cond: String, ful: String): Boolean = try {
        val f = Codec.unhex(ful)
        val pre = f.copyOfRange(4, 4 + (f[3].toInt() and 0xff))
        cond.length >= 72 && Codec.hex(Keys.sha256(pre)) == cond.substring(8, 72).uppercase()
    } catch (e: Exception) { false }

    private fun escrowCancel(tx: JsonObject): String {
        val e = escrow(tx) ?: return "tecNO_TARGET"
        val cancel = e.l("CancelAfter") ?: return "tecNO_PERMISSION"
        if (closeTime <= cancel) return "tecNO_PERMISSION"
        val owner = e.s("Account")!!
        val amt = Amt.of(e["Amount"])!!
        if (amt.xrp) setDrops(owner, drops(owner) + amt.v.toLong()) else addBal(owner, amt.iss!!, amt.cur, amt.v)
        state.remove(e.s("index")); addOwner(owner, -1)
        return "tesSUCCESS"
    }

    companion object {
        const val DROPS = 1_000_000L
        const val BASE_FEE = 10L
        const val RESERVE_BASE = 1_000_000L
        const val RESERVE_INC = 200_000L
        const val RIPPLE_EPOCH = 946_684_800L
        const val DELETE_WAIT = 256L
        const val ACCOUNT_ONE = "rrrrrrrrrrrrrrrrrrrrBZbvji"
        val PREFIX_TXN = byteArrayOf(0x54, 0x58, 0x4E, 0x00)
        const val LSF_LOW_RESERVE = 0x10000L
        const val LSF_HIGH_RESERVE = 0x20000L
        const val LSF_LOW_NO_RIPPLE = 0x100000L
        const val LSF_HIGH_NO_RIPPLE = 0x200000L
        const val LSF_REQUIRE_DEST_TAG = 0x20000L
        const val LSF_DEFAULT_RIPPLE = 0x800000L
        const val LSF_DEPOSIT_AUTH = 0x1000000L
        const val LSF_ALLOW_TRUSTLINE_LOCKING = 0x40000000L
        const val TF_PARTIAL_PAYMENT = 0x20000L
        const val TF_SET_NO_RIPPLE = 0x20000L
        const val TF_CLEAR_NO_RIPPLE = 0x40000L
        const val TF_INNER_BATCH = 0x40000000L
        const val TF_ALL_OR_NOTHING = 0x10000L
        const val TF_ONLY_ONE = 0x20000L
        const val TF_UNTIL_FAILURE = 0x40000L
        /** AccountSet flag numbers to AccountRoot flag bits. */
        val ASF = mapOf(1 to 0x20000L, 2 to 0x40000L, 3 to 0x80000L, 6 to 0x200000L, 7 to 0x400000L, 8 to 0x800000L, 9 to 0x1000000L,
            12 to 0x4000000L, 13 to 0x8000000L, 14 to 0x10000000L, 15 to 0x20000000L, 16 to 0x80000000L, 17 to 0x40000000L)
    }
}
