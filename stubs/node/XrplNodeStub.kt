// Stand-in for the XRPL node (and faucet) for runs on this machine: the WebSocket JSON API and the faucet's HTTP route.
package stubs.node

import com.ionspin.kotlin.crypto.LibsodiumInitializer
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import stubs.faucet.Faucet

/**
 * An XRP Ledger node on 127.0.0.1 for tests and examples: the JSON API over a WebSocket at "/", and the test-net faucet
 * at POST /accounts. Every accepted transaction closes (and validates) a ledger at once.
 */
/** [services]: the HTTP stand-ins that share this server, each under the paths of the hosts it replaces. */
class XrplNodeStub(private val port: Int = 0, private val services: List<Route.(XrplNodeStub) -> Unit> = emptyList()) {
    val ledger = Ledger()
    private var server: EmbeddedServer<*, *>? = null
    private val sessions = ConcurrentHashMap.newKeySet<Session>()
    var boundPort = 0
        private set

    private class Session {
        val out = Channel<String>(Channel.UNLIMITED)
        val accounts: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val streams: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    val url get() = "ws://127.0.0.1:$boundPort"
    val serving get() = server != null
    val faucetUrl get() = "http://127.0.0.1:$boundPort/accounts"

    /** Starts listening and returns the bound port. */
    fun start(): Int {
        if (!LibsodiumInitializer.isInitialized()) runBlocking { LibsodiumInitializer.initialize() }
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/{host...}") {
                    val session = Session()
                    sessions += session
                    val writer = launch { for (m in session.out) send(Frame.Text(m)) }
                    try {
                        for (f in incoming) if (f is Frame.Text) handle(session, f.readText())
                    } finally {
                        sessions -= session
                        session.out.close()
                        writer.join()
                    }
                }
                for (service in services) this.service(this@XrplNodeStub)
                for (path in listOf("/accounts", "/{host}/accounts")) post(path) {
                    val (status, body) = try {
                        HttpStatusCode.OK to Faucet.reply(this@XrplNodeStub, call.receiveText())
                    } catch (e: Exception) {
                        HttpStatusCode.BadRequest to obj("error" to (e.message ?: "bad request")).toString()
                    }
                    call.respondText(body, ContentType.Application.Json, status)
                }
            }
        }
        s.start(wait = false)
        server = s
        boundPort = runBlocking { s.engine.resolvedConnectors().first().port }
        return boundPort
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** Pays [drops] from the genesis account to [address], creating it when new; returns the transaction hash. */
    fun fund(address: String, drops: Long = 1000 * Ledger.DROPS): String {
        val r = applyAs(obj("TransactionType" to "Payment", "Account" to ledger.genesis, "Destination" to address, "Amount" to drops.toString()))
        check(r.result == "tesSUCCESS") { "funding $address failed: ${r.result}" }
        return r.tx.s("hash")!!
    }

    /**
     * Applies an unsigned transaction as its `Account`, with that account's next Sequence and the least fee it needs, and tells
     * subscribers. For setting up what the app can't build itself (an NFTokenMint, an issuer's flags).
     */
    fun applyAs(fields: JsonObject): Submitted = synchronized(ledger) { ledger.submitInternal(fields).also { broadcast(it.records) } }

    /** One JSON API request made in-process, as a WebSocket client's would be, for stand-ins that act on this ledger. */
    fun request(command: String, params: JsonObject): JsonObject = synchronized(ledger) {
        val (result, records) = command(Session(), JsonObject(params + ("command" to j(command))))
        if (!records.isNullOrEmpty()) broadcast(records)
        result
    }

    /** Closes [ledgers] empty ledgers and moves ledger time on by [seconds]. */
    fun advance(ledgers: Int = 1, seconds: Long = 0) = synchronized(ledger) {
        ledger.timeShift += seconds
        repeat(ledgers) { ledger.validated++; ledger.closeTime = ledger.now(); broadcast(emptyList()) }
        if (ledgers == 0) ledger.closeTime = ledger.now()
    }

    private fun handle(s: Session, text: String) {
        val msg = try { Json.parseToJsonElement(text).jsonObject } catch (e: Exception) {
            s.out.trySend(obj("type" to "response", "status" to "error", "error" to "invalidParams", "error_message" to "not JSON").toString()); return
        }
        val id = msg["id"]
        synchronized(ledger) {
            val reply = try {
                val (result, records) = command(s, msg)
                s.out.trySend(JsonObject(mapOf("id" to (id ?: j(null)), "type" to j("response"), "status" to j("success"), "result" to result)).toString())
                records
            } catch (e: RpcError) {
                s.out.trySend(obj("id" to id, "type" to "response", "status" to "error", "error" to e.error, "error_code" to ERROR_CODES[e.error],
                    "error_message" to e.message, "request" to msg).toString())
                null
            } catch (e: Exception) {
                s.out.trySend(obj("id" to id, "type" to "response", "status" to "error", "error" to "internal", "error_message" to e.toString(), "request" to msg).toString())
                null
            }
            if (!reply.isNullOrEmpty()) broadcast(reply)
        }
    }

    /** Sends the closed transactions to their subscribers, then the ledger close, when a ledger closed. */
    private fun broadcast(records: List<TxRecord>) {
        for (s in sessions) {
            for (r in records) if (s.streams.contains("transactions") || r.accounts.any { it in s.accounts }) {
                s.out.trySend(JsonObject(mapOf("type" to j("transaction"), "engine_result" to j(r.result), "engine_result_code" to j(engineCode(r.result)),
                    "engine_result_message" to j(r.result), "ledger_hash" to j(ledgerHash(r.ledger)), "ledger_index" to j(r.ledger),
                    "meta" to r.meta, "status" to j("closed"), "transaction" to txWith(r), "tx_json" to txWith(r), "hash" to j(r.hash),
                    "close_time_iso" to j(iso(r.date)), "validated" to j(true))).toString())
            }
            if ("ledger" in s.streams) s.out.trySend(ledgerClosed(records.size).toString())
        }
    }
    private fun ledgerClosed(count: Int) = obj("type" to "ledgerClosed", "fee_base" to Ledger.BASE_FEE, "fee_ref" to Ledger.BASE_FEE,
        "ledger_hash" to ledgerHash(ledger.validated), "ledger_index" to ledger.validated, "ledger_time" to ledger.closeTime,
        "reserve_base" to Ledger.RESERVE_BASE, "reserve_inc" to Ledger.RESERVE_INC, "txn_count" to count, "validated_ledgers" to "1000-${ledger.validated}")

    /**
     * Ledger hashes are a SHA-512Half of the text "ledger " plus the index, not of a ledger header
     * as on a real XRPL node, so a given index always gets the same hash from run to run.
     */
    private fun ledgerHash(i: Long) = Codec.hex(Keys.sha512Half("ledger $i".toByteArray()))
    private fun iso(date: Long) = Instant.ofEpochSecond(date + Ledger.RIPPLE_EPOCH).toString()
    private fun txWith(r: TxRecord) = JsonObject(r.tx + mapOf("ledger_index" to j(r.ledger), "date" to j(r.date), "inLedger" to j(r.ledger)))

    private fun txItem(r: TxRecord, v2: Boolean): JsonObject =
        if (v2) obj("meta" to r.meta, "tx_json" to JsonObject(txWith(r) - "hash"), "hash" to r.hash, "ledger_index" to r.ledger,
            "ledger_hash" to ledgerHash(r.ledger), "close_time_iso" to iso(r.date), "validated" to true)
        else obj("meta" to r.meta, "tx" to txWith(r), "validated" to true, "ledger_index" to r.ledger, "hash" to r.hash, "date" to r.date,
            "close_time_iso" to iso(r.date))

    private fun account(msg: JsonObject, key: String = "account"): String {
        val a = msg.s(key) ?: throw RpcError("invalidParams", "Missing field '$key'.")
        try { Keys.accountId(a) } catch (e: Exception) { throw RpcError("actMalformed", "Account malformed.") }
        return a
    }
    private fun exists(a: String) = ledger.root(a) ?: throw RpcError("actNotFound", "Account not found.")
    private fun limitOf(msg: JsonObject, default: Int) = (msg.l("limit")?.toInt() ?: default).coerceIn(1, 400)
    private fun validatedPart(msg: JsonObject): Map<String, JsonElement> =
        if (msg.s("ledger_index") == "current") mapOf("ledger_current_index" to j(ledger.open), "validated" to j(false))
        else mapOf("ledger_index" to j(ledger.validated), "ledger_hash" to j(ledgerHash(ledger.validated)), "validated" to j(true))

    /** A page of [items] after the index in [marker], with the next marker when more follow. */
    private fun page(items: List<JsonObject>, msg: JsonObject, default: Int): Pair<List<JsonObject>, String?> {
        val from = msg.s("marker")?.let { m -> items.indexOfFirst { it.s("index") == m }.takeIf { it >= 0 } ?: throw RpcError("invalidParams", "Invalid marker.") } ?: 0
        val lim = limitOf(msg, default)
        val out = items.drop(from).take(lim)
        return out to items.getOrNull(from + lim)?.s("index")
    }

    private fun command(s: Session, msg: JsonObject): Pair<JsonObject, List<TxRecord>?> {
        val v2 = msg.l("api_version") == 2L
        // server_info, fee and feature answer with fixed figures (load factor 1, one peer,
        // validated ledger age 0, base and open-ledger fee of 10 drops) and list only six
        // amendments, all enabled, where a real XRPL node reports live values and its whole
        // amendment list.
        val result: JsonObject = when (msg.s("command")) {
            "ping" -> obj()
            "server_info", "server_state" -> obj("info" to obj("build_version" to "stub", "complete_ledgers" to "1000-${ledger.validated}",
                "server_state" to "full", "load_factor" to 1, "peers" to 1, "network_id" to 1, "validation_quorum" to 1,
                "validated_ledger" to obj("seq" to ledger.validated, "hash" to ledgerHash(ledger.validated), "age" to 0,
                    "base_fee_xrp" to 0.00001, "reserve_base_xrp" to 1, "reserve_inc_xrp" to 0.2)))
            "fee" -> obj("current_ledger_size" to "0", "current_queue_size" to "0", "expected_ledger_size" to "1000", "ledger_current_index" to ledger.open,
                "max_queue_size" to "2000", "drops" to obj("base_fee" to "10", "median_fee" to "5000", "minimum_fee" to "10", "open_ledger_fee" to "10"),
                "levels" to obj("median_level" to "128000", "minimum_level" to "256", "open_ledger_level" to "256", "reference_level" to "256"))
            "ledger_current" -> obj("ledger_current_index" to ledger.open)
            "feature" -> FEATURES.associate { n -> Codec.hex(Keys.sha512Half(n.toByteArray())) to obj("name" to n, "enabled" to true, "supported" to true) }
                .filterValues { msg.s("feature") == null || it.s("name") == msg.s("feature") }.let { JsonObject(it) }
            "ledger_closed" -> obj("ledger_index" to ledger.validated, "ledger_hash" to ledgerHash(ledger.validated))
            "account_info" -> {
                val a = account(msg)
                JsonObject(mapOf("account_data" to exists(a)) + validatedPart(msg))
            }
            "account_lines" -> {
                val a = account(msg); exists(a)
                val peer = msg.s("peer")
                val lines = ledger.ownedBy(a).filter { it.s("LedgerEntryType") == "RippleState" }.filter { peer == null || peer in ledger.ownersOf(it) }
                val (items, marker) = page(lines, msg, 200)
                JsonObject(mapOf("account" to j(a), "lines" to j(items.map { lineJson(a, it) }), "marker" to j(marker)).filterValues { it !is kotlinx.serialization.json.JsonNull } + validatedPart(msg))
            }
            "account_objects" -> {
                val a = account(msg); exists(a)
                val type = msg.s("type")?.let { t -> OBJECT_TYPES[t] ?: throw RpcError("invalidParams", "Invalid field 'type'.") }
                val (items, marker) = page(ledger.ownedBy(a).filter { type == null || it.s("LedgerEntryType") == type }, msg, 200)
                JsonObject(mapOf("account" to j(a), "account_objects" to j(items)) + (if (marker != null) mapOf("marker" to j(marker)) else emptyMap()) + validatedPart(msg))
            }
            "account_offers" -> {
                val a = account(msg); exists(a)
                val (items, marker) = page(ledger.ownedBy(a).filter { it.s("LedgerEntryType") == "Offer" }, msg, 200)
                JsonObject(mapOf("account" to j(a), "offers" to j(items.map { o ->
                    obj("flags" to o.l("Flags"), "seq" to o.l("Sequence"), "taker_gets" to o["TakerGets"], "taker_pays" to o["TakerPays"],
                        "quality" to Amt.fmt(Amt.of(o["TakerPays"])!!.v.divide(Amt.of(o["TakerGets"])!!.v, MC)), "expiration" to o.l("Expiration"))
                })) + (if (marker != null) mapOf("marker" to j(marker)) else emptyMap()) + validatedPart(msg))
            }
            "account_nfts" -> {
                val a = account(msg); exists(a)
                JsonObject(mapOf("account" to j(a), "account_nfts" to j(ledger.nfts(a).map { nftJson(it) })) + validatedPart(msg))
            }
            "nft_sell_offers", "nft_buy_offers" -> {
                val id = msg.s("nft_id")?.uppercase() ?: throw RpcError("invalidParams", "Missing field 'nft_id'.")
                val sell = msg.s("command") == "nft_sell_offers"
                val offers = ledger.state.values.filter { it.s("LedgerEntryType") == "NFTokenOffer" && it.s("NFTokenID") == id &&
                    (it.l("Flags")!! and 1L != 0L) == sell }.sortedBy { it.s("index") }
                if (offers.isEmpty()) throw RpcError("objectNotFound", "The requested object was not found.")
                JsonObject(mapOf("nft_id" to j(id), "offers" to j(offers.map { o -> obj("nft_offer_index" to o.s("index"), "flags" to o.l("Flags"),
                    "owner" to o.s("Owner"), "amount" to o["Amount"], "destination" to o.s("Destination"), "expiration" to o.l("Expiration")) })) + validatedPart(msg))
            }
            "account_tx" -> {
                val a = account(msg)
                val min = msg.l("ledger_index_min")?.takeIf { it >= 0 } ?: 0L
                val max = msg.l("ledger_index_max")?.takeIf { it >= 0 } ?: Long.MAX_VALUE
                if (ledger.txs.none { a in it.accounts } && ledger.root(a) == null) throw RpcError("actNotFound", "Account not found.")
                var list = ledger.txs.filter { a in it.accounts && it.ledger in min..max }
                if (msg["forward"] != JsonPrimitive(true)) list = list.reversed()
                val m = msg.o("marker")
                val from = if (m == null) 0 else list.indexOfFirst { it.ledger == m.l("ledger") && it.meta.l("TransactionIndex") == m.l("seq") }
                    .takeIf { it >= 0 } ?: throw RpcError("invalidParams", "Invalid marker.")
                val lim = limitOf(msg, 200)
                val next = list.getOrNull(from + lim)
                // The reported range always starts at ledger 1000, whatever history exists, and
                // every returned transaction is marked validated, unlike a real node, which gives
                // the ledger range it actually holds.
                obj("account" to a, "ledger_index_min" to 1000, "ledger_index_max" to ledger.validated, "limit" to lim, "validated" to true,
                    "transactions" to list.drop(from).take(lim).map { txItem(it, v2) },
                    "marker" to next?.let { obj("ledger" to it.ledger, "seq" to it.meta.l("TransactionIndex")) })
            }
            "tx" -> {
                val h = msg.s("transaction")?.uppercase() ?: throw RpcError("invalidParams", "Missing field 'transaction'.")
                val r = ledger.byHash[h] ?: throw RpcError("txnNotFound", "Transaction not found.")
                if (v2) txItem(r, true) else JsonObject(txWith(r) + mapOf("meta" to r.meta, "validated" to j(true), "ledger_index" to j(r.ledger)))
            }
            "ledger_entry" -> {
                // Only index, amm, account_root, offer, escrow and ripple_state are read here;
                // other ledger_entry selectors that a real node accepts, such as check or
                // directory, fall through to the missing-index error.
                val index = msg.s("index") ?: msg.o("amm")?.let { amm ->
                    val a = Amt.assetOf(amm.o("asset")) ?: throw RpcError("malformedRequest", "Malformed request.")
                    val b = Amt.assetOf(amm.o("asset2")) ?: throw RpcError("malformedRequest", "Malformed request.")
                    ledger.ammIdx(a, b)
                } ?: msg.s("account_root")?.let { ledger.acctIdx(it) }
                ?: msg.o("offer")?.let { ledger.seqIdx(0x6F, it.s("account")!!, it.l("seq")!!) }
                ?: msg.o("escrow")?.let { ledger.seqIdx(0x75, it.s("owner")!!, it.l("seq")!!) }
                ?: (msg.o("ripple_state"))?.let { r -> (r["accounts"] as JsonArray).map { (it as JsonPrimitive).content }.let { ledger.lineIdx(it[0], it[1], r.s("currency")!!) } }
                ?: throw RpcError("invalidParams", "Missing field 'index'.")
                val e = ledger.state[index.uppercase()] ?: throw RpcError("entryNotFound", "Entry not found.")
                JsonObject(mapOf("index" to j(index.uppercase()), "node" to e) + validatedPart(msg))
            }
            "submit" -> {
                val blob = msg.s("tx_blob") ?: throw RpcError("invalidParams", "Missing field 'tx_blob'.")
                val r = ledger.submit(blob)
                val acct = r.tx.s("Account")?.let { ledger.root(it) }
                // queued is always false and open_ledger_cost is fixed at 10, whereas a real node
                // may hold a transaction in its queue and raises the open-ledger cost under load.
                return obj("engine_result" to r.result, "engine_result_code" to engineCode(r.result), "engine_result_message" to r.result,
                    "tx_blob" to blob, "tx_json" to r.tx, "accepted" to (r.result.startsWith("tes") || r.result.startsWith("tec")),
                    "applied" to r.records.isNotEmpty(), "broadcast" to r.records.isNotEmpty(), "kept" to r.records.isNotEmpty(), "queued" to false,
                    "open_ledger_cost" to "10", "validated_ledger_index" to ledger.validated,
                    "account_sequence_next" to acct?.l("Sequence"), "account_sequence_available" to acct?.l("Sequence")) to r.records
            }
            "subscribe", "unsubscribe" -> {
                val on = msg.s("command") == "subscribe"
                val accts = (msg["accounts"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
                accts.forEach { try { Keys.accountId(it) } catch (e: Exception) { throw RpcError("actMalformed", "Account malformed.") } }
                // Any stream name is stored without a check, where a real node rejects unknown
                // streams, and only "transactions" and "ledger" ever produce messages in
                // broadcast; accounts_proposed and books in the request are not read.
                val streams = (msg["streams"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
                if (on) { s.accounts += accts; s.streams += streams } else { s.accounts -= accts.toSet(); s.streams -= streams.toSet() }
                if (on && "ledger" in streams) JsonObject(ledgerClosed(0) - setOf("type", "txn_count")) else obj()
            }
            null -> throw RpcError("missingCommand", "Missing field 'command'.")
            else -> throw RpcError("unknownCmd", "Unknown method.")
        }
        return result to null
    }

    /** A trust line from [a]'s side, as account_lines lists it. */
    private fun lineJson(a: String, e: JsonObject): JsonObject {
        val low = e.o("LowLimit")!!.s("issuer") == a
        val mine = e.o(if (low) "LowLimit" else "HighLimit")!!
        val peer = e.o(if (low) "HighLimit" else "LowLimit")!!
        val b = java.math.BigDecimal(e.o("Balance")!!.s("value")).let { if (low) it else it.negate() }
        val f = e.l("Flags") ?: 0L
        return obj("account" to peer.s("issuer"), "balance" to Amt.fmt(b), "currency" to mine.s("currency"), "limit" to mine.s("value"),
            "limit_peer" to peer.s("value"), "no_ripple" to (f and (if (low) Ledger.LSF_LOW_NO_RIPPLE else Ledger.LSF_HIGH_NO_RIPPLE) != 0L),
            "no_ripple_peer" to (f and (if (low) Ledger.LSF_HIGH_NO_RIPPLE else Ledger.LSF_LOW_NO_RIPPLE) != 0L),
            "quality_in" to (e.l(if (low) "LowQualityIn" else "HighQualityIn") ?: 0), "quality_out" to (e.l(if (low) "LowQualityOut" else "HighQualityOut") ?: 0))
    }

    companion object {
        private val FEATURES = listOf("AMM", "Batch", "DeletableAccounts", "NonFungibleTokensV1_1", "TokenEscrow", "ImmediateOfferKilled")
        private val OBJECT_TYPES = mapOf("state" to "RippleState", "offer" to "Offer", "escrow" to "Escrow", "nft_offer" to "NFTokenOffer",
            "nft_page" to "NFTokenPage", "amm" to "AMM", "ticket" to "Ticket", "signer_list" to "SignerList", "deposit_preauth" to "DepositPreauth")
        private val ERROR_CODES = mapOf("unknownCmd" to 32, "invalidParams" to 31, "actNotFound" to 19, "actMalformed" to 35, "txnNotFound" to 29,
            "entryNotFound" to 21, "invalidTransaction" to 92, "malformedRequest" to 38, "missingCommand" to 33)
        private val CODES = mapOf("tesSUCCESS" to 0, "tecPATH_PARTIAL" to 101, "tecUNFUNDED_OFFER" to 103, "tecUNFUNDED_PAYMENT" to 104,
            "tecNO_DST" to 124, "tecNO_DST_INSUF_XRP" to 125, "tecNO_LINE_INSUF_RESERVE" to 126, "tecNO_LINE_REDUNDANT" to 127,
            "tecPATH_DRY" to 128, "tecUNFUNDED" to 129, "tecNO_ALTERNATIVE_KEY" to 130, "tecNO_ISSUER" to 133, "tecNO_LINE" to 135,
            "tecNO_TARGET" to 138, "tecNO_PERMISSION" to 139, "tecNO_ENTRY" to 140, "tecINSUFFICIENT_RESERVE" to 141, "tecDST_TAG_NEEDED" to 143,
            "tecINTERNAL" to 144, "tecCRYPTOCONDITION_ERROR" to 146, "tecEXPIRED" to 148, "tecDUPLICATE" to 149, "tecKILLED" to 150,
            "tecHAS_OBLIGATIONS" to 151, "tecTOO_SOON" to 152, "tecNFTOKEN_OFFER_TYPE_MISMATCH" to 157, "tecCANT_ACCEPT_OWN_NFTOKEN_OFFER" to 158,
            "tecINSUFFICIENT_FUNDS" to 159, "tecOBJECT_NOT_FOUND" to 160, "tecUNFUNDED_AMM" to 162, "tecAMM_BALANCE" to 163,
            "tecAMM_FAILED" to 164, "tecAMM_INVALID_TOKENS" to 165, "tecINSUF_RESERVE_OFFER" to 123,
            "tefBAD_AUTH" to -196, "tefPAST_SEQ" to -190, "tefMAX_LEDGER" to -187, "tefNFTOKEN_IS_NOT_TRANSFERABLE" to -179,
            "terINSUF_FEE_B" to -97, "terNO_ACCOUNT" to -96, "terPRE_SEQ" to -92, "terNO_RIPPLE" to -90, "terNO_AMM" to -87,
            "telINSUF_FEE_P" to -394, "temMALFORMED" to -299, "temBAD_AMOUNT" to -298, "temBAD_EXPIRATION" to -296, "temBAD_FEE" to -295,
            "temBAD_LIMIT" to -293, "temBAD_OFFER" to -292, "temBAD_SEND_XRP_MAX" to -287, "temBAD_SEND_XRP_PARTIAL" to -285,
            "temBAD_SEQUENCE" to -283, "temBAD_SRC_ACCOUNT" to -281, "temBAD_TRANSFER_RATE" to -280, "temDST_IS_SRC" to -279,
            "temDST_NEEDED" to -278, "temINVALID_FLAG" to -276, "temREDUNDANT" to -275, "temDISABLED" to -273, "temBAD_SIGNER" to -272)
        /**
         * A result missing from CODES gets a generic code for its class, such as 100 for any
         * unlisted tec result, unlike a real node, which reports each result's own code.
         */
        fun engineCode(r: String) = CODES[r] ?: when (r.take(3)) { "tec" -> 100; "tef" -> -199; "ter" -> -99; "tel" -> -399; else -> -299 }
    }
}
