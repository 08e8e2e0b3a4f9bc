// Stand-in for the XRPL node (and faucet) for runs on this machine: binary transaction decoding, hashes, addresses.
package stubs.node

import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Decodes signed transaction blobs (XRPL binary format) to the JSON form the API uses. */
object Codec {
    /**
     * Only the fields named here decode; any other field, such as a Payment's Paths, makes decode
     * throw, so submit refuses the blob as failing local checks, whereas a real node decodes every
     * field the XRPL defines.
     */
    private val NAMES: Map<Int, String> = mapOf(
        1 to "LedgerEntryType:1 TransactionType:2 SignerWeight:3 TransferFee:4 TradingFee:5",
        2 to "NetworkID:1 Flags:2 SourceTag:3 Sequence:4 PreviousTxnLgrSeq:5 Expiration:10 TransferRate:11 OwnerCount:13 " +
            "DestinationTag:14 QualityIn:20 QualityOut:21 OfferSequence:25 LastLedgerSequence:27 SetFlag:33 ClearFlag:34 " +
            "CancelAfter:36 FinishAfter:37 TicketSequence:41 NFTokenTaxon:42",
        4 to "EmailHash:1",
        5 to "PreviousTxnID:5 WalletLocator:7 AccountTxnID:9 NFTokenID:10 AMMID:14 InvoiceID:17 NFTokenBuyOffer:28 NFTokenSellOffer:29",
        6 to "Amount:1 Balance:2 LimitAmount:3 TakerPays:4 TakerGets:5 Fee:8 SendMax:9 DeliverMin:10 Amount2:11 BidMin:12 " +
            "BidMax:13 NFTokenBrokerFee:19 LPTokenOut:25 LPTokenIn:26 EPrice:27",
        7 to "PublicKey:1 MessageKey:2 SigningPubKey:3 TxnSignature:4 URI:5 Domain:7 MemoType:12 MemoData:13 MemoFormat:14 " +
            "Fulfillment:16 Condition:17",
        8 to "Account:1 Owner:2 Destination:3 Issuer:4 RegularKey:8 NFTokenMinter:9",
        14 to "Memo:10 Signer:16 RawTransaction:34 BatchSigner:35",
        15 to "Signers:3 Memos:9 RawTransactions:30 BatchSigners:31",
        16 to "TickSize:16",
        19 to "NFTokenOffers:4",
        24 to "Asset:3 Asset2:4",
    )
    private val FIELDS: Map<Pair<Int, Int>, String> = NAMES.flatMap { (t, s) ->
        s.split(" ").map { val (n, i) = it.split(":"); (t to i.toInt()) to n }
    }.toMap()

    /**
     * A type code missing here, such as DepositPreauth or the check and payment channel
     * transactions, makes decode fail, whereas a real node accepts those transactions.
     */
    val TX_TYPES = mapOf(
        0 to "Payment", 1 to "EscrowCreate", 2 to "EscrowFinish", 3 to "AccountSet", 4 to "EscrowCancel", 5 to "SetRegularKey",
        7 to "OfferCreate", 8 to "OfferCancel", 10 to "TicketCreate", 12 to "SignerListSet", 20 to "TrustSet", 21 to "AccountDelete",
        25 to "NFTokenMint", 26 to "NFTokenBurn", 27 to "NFTokenCreateOffer", 28 to "NFTokenCancelOffer", 29 to "NFTokenAcceptOffer",
        35 to "AMMCreate", 36 to "AMMDeposit", 37 to "AMMWithdraw", 38 to "AMMVote", 39 to "AMMBid", 71 to "Batch",
    )

    /** A decoded transaction: its JSON, the bytes its signature covers, and the raw bytes of each inner Batch transaction. */
    class Decoded(val json: JsonObject, val signingData: ByteArray, val inner: List<ByteArray>)

    private class Reader(val b: ByteArray, var p: Int = 0) {
        fun u8() = b[p++].toInt() and 0xff
        fun take(n: Int): ByteArray { require(p + n <= b.size) { "blob ends early" }; return b.copyOfRange(p, p + n).also { p += n } }
        fun uint(n: Int): Long = take(n).fold(0L) { a, x -> (a shl 8) or (x.toLong() and 0xff) }
        fun vl(): Int {
            val b1 = u8()
            return when {
                b1 <= 192 -> b1
                b1 <= 240 -> 193 + (b1 - 193) * 256 + u8()
                else -> 12481 + (b1 - 241) * 65536 + u8() * 256 + u8()
            }
        }
        fun header(): Pair<Int, Int> {
            val h = u8()
            var t = h shr 4
            var n = h and 15
            if (t == 0) t = u8()
            if (n == 0) n = u8()
            return t to n
        }
    }

    fun decode(blob: ByteArray): Decoded {
        val inner = mutableListOf<ByteArray>()
        val spans = mutableListOf<Triple<String, Int, Int>>()
        val json = readObject(Reader(blob), inner, spans, top = true)
        val signing = java.io.ByteArrayOutputStream()
        signing.write(byteArrayOf(0x53, 0x54, 0x58, 0x00))
        var at = 0
        // Only single-signing data is built: the blob without its signature fields; a real node
        // checks a multi-signed transaction against data made separately for each signer, so such
        // a blob never verifies here.
        for ((name, s, e) in spans) if (name == "TxnSignature" || name == "Signers") {
            signing.write(blob, at, s - at); at = e
        }
        signing.write(blob, at, blob.size - at)
        return Decoded(json, signing.toByteArray(), inner)
    }

    private fun readObject(r: Reader, inner: MutableList<ByteArray>, spans: MutableList<Triple<String, Int, Int>>?, top: Boolean): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        while (r.p < r.b.size) {
            val start = r.p
            val (t, n) = r.header()
            if (t == 14 && n == 1) { require(!top) { "stray object end" }; return JsonObject(out) }
            val name = FIELDS[t to n] ?: throw IllegalArgumentException("unknown field type $t nth $n")
            out[name] = readValue(r, t, name, inner)
            spans?.add(Triple(name, start, r.p))
        }
        require(top) { "object not closed" }
        return JsonObject(out)
    }

    private fun readValue(r: Reader, t: Int, name: String, inner: MutableList<ByteArray>): JsonElement = when (t) {
        1 -> r.uint(2).toInt().let { if (name == "TransactionType") JsonPrimitive(TX_TYPES[it] ?: error("unknown transaction type $it")) else JsonPrimitive(it) }
        2 -> JsonPrimitive(r.uint(4))
        16 -> JsonPrimitive(r.u8())
        4 -> JsonPrimitive(hex(r.take(16)))
        5 -> JsonPrimitive(hex(r.take(32)))
        6 -> amount(r)
        7 -> JsonPrimitive(hex(r.take(r.vl())))
        8 -> r.vl().let { require(it == 20) { "account id is 20 bytes" }; JsonPrimitive(Keys.address(r.take(20))) }
        14 -> readObject(r, inner, null, false)
        15 -> {
            val items = mutableListOf<JsonElement>()
            while (true) {
                val (at, an) = r.header()
                if (at == 15 && an == 1) break
                require(at == 14) { "array items are objects" }
                val wrap = FIELDS[at to an] ?: throw IllegalArgumentException("unknown object field $an")
                val s = r.p
                val obj = readObject(r, inner, null, false)
                if (wrap == "RawTransaction") inner += r.b.copyOfRange(s, r.p - 1)
                items += JsonObject(mapOf(wrap to obj))
            }
            JsonArray(items)
        }
        19 -> r.vl().let { len -> JsonArray((0 until len / 32).map { JsonPrimitive(hex(r.take(32))) }) }
        24 -> {
            val cur = r.take(20)
            if (cur.all { it == 0.toByte() }) JsonObject(mapOf("currency" to JsonPrimitive("XRP")))
            else JsonObject(mapOf("currency" to JsonPrimitive(currency(cur)), "issuer" to JsonPrimitive(Keys.address(r.take(20)))))
        }
        else -> throw IllegalArgumentException("can't decode type $t")
    }

    private fun amount(r: Reader): JsonElement {
        val v = r.uint(8)
        if (v and Long.MIN_VALUE == 0L) {
            val drops = v and 0x3FFFFFFFFFFFFFFFL
            return JsonPrimitive((if (v and 0x4000000000000000L == 0L && drops != 0L) "-" else "") + drops)
        }
        val cur = currency(r.take(20))
        val issuer = Keys.address(r.take(20))
        val mant = v and ((1L shl 54) - 1)
        var value = if (mant == 0L) BigDecimal.ZERO else BigDecimal(BigInteger.valueOf(mant), -(((v ushr 54) and 0xff).toInt() - 97))
        if (v and 0x4000000000000000L == 0L) value = value.negate()
        return JsonObject(mapOf("currency" to JsonPrimitive(cur), "issuer" to JsonPrimitive(issuer), "value" to JsonPrimitive(Amt.fmt(value))))
    }

    /** A 20-byte currency as JSON: a three-letter code when it is one, else 40 hex digits. */
    fun currency(c: ByteArray): String {
        val std = (0 until 12).all { c[it] == 0.toByte() } && (15 until 20).all { c[it] == 0.toByte() }
        if (std && (12..14).all { c[it] in 0x21..0x7e }) return String(c, 12, 3, Charsets.US_ASCII)
        return hex(c)
    }

    /** The 20 bytes of a JSON currency code. */
    fun currencyBytes(code: String): ByteArray =
        if (code.length == 40) unhex(code)
        else ByteArray(20).also { code.toByteArray(Charsets.US_ASCII).copyInto(it, 12) }

    fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it.toInt() and 0xff) }
    fun unhex(h: String): ByteArray {
        require(h.length % 2 == 0) { "odd hex" }
        return ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}

/** Hashes, RIPEMD-160, base58 and address derivation. */
object Keys {
    private const val ALPHABET = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    fun sha512Half(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").apply { parts.forEach { update(it) } }.digest().copyOf(32)

    fun accountIdFor(publicKey: ByteArray) = alneza.Ripemd160.hash(sha256(publicKey).toUByteArray()).toByteArray()
    fun address(accountId: ByteArray) = base58Check(byteArrayOf(0) + accountId)
    fun accountId(address: String): ByteArray {
        val d = base58CheckDecode(address)
        require(d.size == 21 && d[0] == 0.toByte()) { "not an account address: $address" }
        return d.copyOfRange(1, 21)
    }

    fun base58Check(payload: ByteArray): String {
        val data = payload + sha256(sha256(payload)).copyOf(4)
        var n = BigInteger(1, data)
        val sb = StringBuilder()
        val b58 = BigInteger.valueOf(58)
        while (n.signum() > 0) { val qr = n.divideAndRemainder(b58); sb.append(ALPHABET[qr[1].toInt()]); n = qr[0] }
        for (x in data) if (x == 0.toByte()) sb.append(ALPHABET[0]) else break
        return sb.reverse().toString()
    }

    fun base58CheckDecode(s: String): ByteArray {
        var n = BigInteger.ZERO
        for (ch in s) { val i = ALPHABET.indexOf(ch); require(i >= 0) { "bad base58" }; n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(i.toLong())) }
        val body = n.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else if (n.signum() == 0) ByteArray(0) else it }
        val data = ByteArray(s.takeWhile { it == ALPHABET[0] }.length) + body
        require(data.size > 4) { "base58 too short" }
        val payload = data.copyOf(data.size - 4)
        require(sha256(sha256(payload)).copyOf(4).contentEquals(data.copyOfRange(data.size - 4, data.size))) { "bad checksum" }
        return payload
    }
}
