/*
 * Turns a transaction given as a JSON object into its binary form, and into the bytes that get
 * signed. encode and forSigning both run encodeObject, which looks up each key in FIELDS and sorts
 * the fields by type code, then field code. For each field it writes a header from fieldHeader,
 * followed by the bytes that encodeValue produces. encodeValue dispatches on the field's type and
 * recurses into encodeObject for nested objects and arrays, so the canonical order and the signing
 * filter hold at every depth. Amounts go through amount, currency and iouBits, and nothing is kept
 * between calls.
 */
@file:OptIn(ExperimentalUnsignedTypes::class)

package xts.tx

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import alneza.Xrpl

/**
 * Encodes transactions to the binary format. Fields encode in canonical
 * order: ascending by type code, then field code.
 */
object TxCodec {
    /**
     * Extends IllegalArgumentException, so a handler for that type also catches the encoding
     * errors raised here.
     */
    class EncodeError(message: String) : IllegalArgumentException(message)

    // The format's type codes.
    enum class Type(val code: Int) {
        /**
         * Codes below 16 fit in the high nibble of a one-byte header; V256 (19) and ISSUE (24) do
         * not, so their headers take at least two bytes.
         */
        U16(1), U32(2), H128(4), H256(5), AMOUNT(6), VL(7), ACCOUNT(8),
        OBJECT(14), ARRAY(15), V256(19), ISSUE(24),
    }

    /**
     * nth is the field code within its type, and together with the type code it sets both the sort
     * position and the header. A signing value of false keeps a field out of forSigning's output;
     * in FIELDS only TxnSignature has it.
     */
    class Field(val name: String, val type: Type, val nth: Int, val signing: Boolean = true)

    /**
     * Keyed by name, so a JSON key resolves to its field in one lookup, and a key missing here
     * makes encodeObject throw. Field codes repeat across types (Account and Amount are both 1),
     * which is why sorting and headers use the type code as well.
     */
    val FIELDS = listOf(
        Field("TransactionType", Type.U16, 2),
        Field("TradingFee", Type.U16, 5),
        Field("NetworkID", Type.U32, 1),
        Field("Flags", Type.U32, 2),
        Field("SourceTag", Type.U32, 3),
        Field("Sequence", Type.U32, 4),
        Field("DestinationTag", Type.U32, 14),
        Field("QualityIn", Type.U32, 20),
        Field("QualityOut", Type.U32, 21),
        Field("OfferSequence", Type.U32, 25),
        Field("CancelAfter", Type.U32, 36),
        Field("FinishAfter", Type.U32, 37),
        Field("LastLedgerSequence", Type.U32, 27),
        Field("Expiration", Type.U32, 10),
        Field("TransferRate", Type.U32, 11),
        Field("SetFlag", Type.U32, 33),
        Field("ClearFlag", Type.U32, 34),
        Field("TicketSequence", Type.U32, 41),
        Field("WalletLocator", Type.H256, 7),
        Field("InvoiceID", Type.H256, 17),
        Field("NFTokenBuyOffer", Type.H256, 28),
        Field("NFTokenSellOffer", Type.H256, 29),
        Field("NFTokenID", Type.H256, 10),
        Field("NFTokenOffers", Type.V256, 4),
        Field("Amount", Type.AMOUNT, 1),
        Field("LimitAmount", Type.AMOUNT, 3),
        Field("TakerPays", Type.AMOUNT, 4),
        Field("TakerGets", Type.AMOUNT, 5),
        Field("Fee", Type.AMOUNT, 8),
        Field("SendMax", Type.AMOUNT, 9),
        Field("DeliverMin", Type.AMOUNT, 10),
        Field("Amount2", Type.AMOUNT, 11),
        Field("NFTokenBrokerFee", Type.AMOUNT, 19),
        Field("LPTokenOut", Type.AMOUNT, 25),
        Field("LPTokenIn", Type.AMOUNT, 26),
        Field("EPrice", Type.AMOUNT, 27),
        Field("SigningPubKey", Type.VL, 3),
        Field("TxnSignature", Type.VL, 4, false),
        Field("MemoType", Type.VL, 12),
        Field("MemoData", Type.VL, 13),
        Field("MemoFormat", Type.VL, 14),
        Field("Fulfillment", Type.VL, 16),
        Field("Condition", Type.VL, 17),
        Field("Account", Type.ACCOUNT, 1),
        Field("Owner", Type.ACCOUNT, 2),
        Field("Destination", Type.ACCOUNT, 3),
        Field("Memo", Type.OBJECT, 10),
        Field("Memos", Type.ARRAY, 9),
        Field("Asset", Type.ISSUE, 3),
        Field("Asset2", Type.ISSUE, 4),
    ).associateBy { it.name }

    // The transaction types, by their names.
    val TX_TYPES = mapOf(
        "Payment" to 0, "EscrowCreate" to 1, "EscrowFinish" to 2, "AccountSet" to 3,
        "EscrowCancel" to 4, "SetRegularKey" to 5, "OfferCreate" to 7, "OfferCancel" to 8,
        "TicketCreate" to 10, "SignerListSet" to 12, "TrustSet" to 20, "AccountDelete" to 21,
        "NFTokenCreateOffer" to 27, "NFTokenCancelOffer" to 28, "NFTokenAcceptOffer" to 29,
        "AMMCreate" to 35, "AMMDeposit" to 36, "AMMWithdraw" to 37, "AMMVote" to 38,
    )

    // An optional sign, digits with an optional fraction, and an optional exponent.
    private val DECIMAL = Regex("^([+-])?(\\d*)(?:\\.(\\d*))?(?:[eE]([+-]?\\d+))?$")

    // The bit that marks an amount as not XRP.
    private const val NOT_XRP = Long.MIN_VALUE

    // The sign bit, set for positive amounts.
    private const val POSITIVE = 0x4000000000000000L

    // The mantissa range: 16 digits.
    private const val MIN_MANTISSA = 1000000000000000L
    /**
     * Together with MIN_MANTISSA this keeps a nonzero issued mantissa at exactly 16 digits, so
     * each value has a single encoding.
     */
    private const val MAX_MANTISSA = 9999999999999999L

    /**
     * The exponent is stored as exponent + 97, so -96 is stored as 1 and a stored 0 appears only
     * in the zero amount.
     */
    private const val MIN_EXP = -96

    /**
     * Stored as 177, which fits the 8 exponent bits above the 54-bit mantissa.
     */
    private const val MAX_EXP = 80

    // A field header: 1, 2, or 3 bytes.
    private fun fieldHeader(field: Field): UByteArray {
        // Type and field codes each take a nibble when below 16, so Account (8, 1) gives 0x81. A
        // large field code gets its own byte: CancelAfter (2, 36) gives 0x20 0x24. A large type
        // code moves to the second byte: NFTokenOffers (19, 4) gives 0x04 0x13. When both are
        // large, a zero byte comes first, then both codes.
        val t = field.type.code
        val n = field.nth
        return if (t < 16 && n < 16) {
            ubyteArrayOf(((t shl 4) or n).toUByte())
        } else if (t < 16) {
            ubyteArrayOf((t shl 4).toUByte(), n.toUByte())
        } else if (n < 16) {
            ubyteArrayOf(n.toUByte(), t.toUByte())
        } else {
            ubyteArrayOf(0u, t.toUByte(), n.toUByte())
        }
    }

    // A variable-length prefix: the size, in 1, 2, or 3 bytes.
    private fun encodeLength(length: Int): UByteArray {
        // Lengths up to 192 are the byte itself, so an empty value gets the prefix 0.
        if (length <= 192) return ubyteArrayOf(length.toUByte())
        if (length <= 12480) {
            // Two bytes cover 193 to 12480. For example, 200 gives adjusted 7 and bytes 193, 7,
            // while 12480 gives 240, 255, so the first byte stays within 193 to 240.
            val adjusted = length - 193
            return ubyteArrayOf((193 + (adjusted ushr 8)).toUByte(), (adjusted and 0xFF).toUByte())
        }
        if (length <= 918744) {
            // Three bytes cover 12481 to 918744: 12481 gives 241, 0, 0, and 918744 gives a first
            // byte of 254.
            val adjusted = length - 12481
            return ubyteArrayOf(
                (241 + (adjusted ushr 16)).toUByte(),
                ((adjusted ushr 8) and 0xFF).toUByte(),
                (adjusted and 0xFF).toUByte(),
            )
        }
        // Beyond 918744 there is no prefix form.
        throw EncodeError("field too long")
    }

    // The fixed-width unsigned integer, most significant byte first.
    private fun toBigEndian(value: Long, size: Int): UByteArray {
        val out = UByteArray(size)
        for (i in 0 until size) {
            // Shifts the wanted byte to the bottom, so size 4 and value 1 give 00 00 00 01. Bits
            // above the last size bytes are dropped.
            out[i] = ((value ushr (8 * (size - 1 - i))) and 0xFF).toUByte()
        }
        return out
    }

    /**
     * Takes a primitive's text, so both a quoted string and a bare number's digits pass, while
     * null or an object fails.
     */
    private fun stringValue(l: JsonElement): String =
        (l as? JsonPrimitive)?.contentOrNull ?: throw EncodeError("expected a string")

    /**
     * Accepts a quoted or bare whole number, since longOrNull parses the primitive's content; a
     * fraction fails.
     */
    private fun numberValue(l: JsonElement): Long =
        (l as? JsonPrimitive)?.longOrNull ?: throw EncodeError("expected a number")

    // A value's bytes, by its field's type.
    private fun encodeValue(field: Field, l: JsonElement, signingOnly: Boolean): UByteArray =
        when (field.type) {
            Type.U16 -> toBigEndian(
                if (field.name == "TransactionType") {
                    // TransactionType is written as its numeric code from TX_TYPES, so "Payment"
                    // becomes 00 00 and an unlisted name fails.
                    TX_TYPES[stringValue(l)] ?: throw EncodeError("unknown TransactionType " + stringValue(l))
                } else {
                    numberValue(l).toInt()
                }.toLong(), 2,
            )
            Type.U32 -> {
                val number = numberValue(l)
                // Allows the full unsigned 32-bit range, 0 through 4294967295, so negative values
                // fail as well.
                if (number !in 0..0xFFFFFFFFL) {
                    throw EncodeError("${field.name} out of range")
                }
                toBigEndian(number, 4)
            }
            Type.H128 -> hexBytes(stringValue(l), 16)
            Type.H256 -> hexBytes(stringValue(l), 32)
            Type.AMOUNT -> amount(l)
            // Hex text becomes raw bytes behind a length prefix, so "ABCD" encodes as 02 AB CD.
            Type.VL -> hexBytes(stringValue(l)).let { bytes -> encodeLength(bytes.size) + bytes }
            // The length prefix is the constant 20, not derived from the decoded address.
            Type.ACCOUNT -> encodeLength(20) + Xrpl.decodeAddress(stringValue(l))
            // 0xE1 closes a nested object, because its fields carry no count.
            Type.OBJECT -> encodeObject(l.jsonObject, signingOnly) + 0xE1.toUByte()
            Type.ARRAY -> {
                var result = ubyteArrayOf()
                for (item in l as JsonArray) {
                    // Each array item must be an object with exactly one key, such as a Memo key
                    // wrapping its fields. That key supplies the header written before the inner
                    // fields.
                    val entry = item.jsonObject.entries.singleOrNull()
                        ?: throw EncodeError("array items wrap one object")
                    val field2 = FIELDS[entry.key] ?: throw EncodeError("XTS can't encode field ${entry.key}")
                    result += fieldHeader(field2) +
                        encodeObject(entry.value.jsonObject, signingOnly) + 0xE1.toUByte()
                }
                // 0xF1 closes the array after its last item.
                result + 0xF1.toUByte()
            }
            Type.V256 -> {
                val hashes = (l as? JsonArray)
                    ?: throw EncodeError("${field.name} must be a list")
                var result = ubyteArrayOf()
                for (item in hashes) {
                    result += hexBytes(stringValue(item), 32)
                }
                // The prefix counts bytes, not hashes, so three hashes give a length of 96.
                encodeLength(result.size) + result
            }
            Type.ISSUE -> {
                val obj = l.jsonObject
                val code = stringValue(obj["currency"] ?: throw EncodeError("an asset needs a currency"))
                // XRP as an issue is twenty zero bytes with no issuer, while a token is its
                // 20-byte currency followed by the issuer's bytes.
                if (code == "XRP") {
                    if (obj["issuer"] != null) throw EncodeError("XRP has no issuer")
                    UByteArray(20)
                } else {
                    currency(code) + Xrpl.decodeAddress(
                        stringValue(obj["issuer"] ?: throw EncodeError("a token asset needs an issuer")),
                    )
                }
            }
        }

    private fun encodeObject(obj: JsonObject, signingOnly: Boolean): UByteArray {
        // Keys are resolved before filtering, so an unknown key fails even in signing mode.
        val fields = obj.entries.map { (name, value) ->
            (FIELDS[name] ?: throw EncodeError("XTS can't encode field $name")) to value
        }
            .filter { !signingOnly || it.first.signing }
            // Canonical order: ascending, by type then field code.
            .sortedWith(compareBy({ it.first.type.code }, { it.first.nth }))
        var result = ubyteArrayOf()
        // Sorting puts TransactionType (1, 2), Flags (2, 2) and Amount (6, 1) in that order
        // whatever the JSON key order.
        for ((field, l) in fields) {
            result += fieldHeader(field) + encodeValue(field, l, signingOnly)
        }
        return result
    }

    fun amount(v: JsonElement): UByteArray {
        // A bare primitive is an XRP amount in drops, so "1000000" passes and "1.5" fails. The top
        // bit stays clear to mark XRP and POSITIVE is set, so 1 drop encodes as 40 00 00 00 00 00
        // 00 01.
        if (v is JsonPrimitive) {
            val text = v.contentOrNull
            val value = text?.toLongOrNull()
                ?: throw EncodeError("XRP amounts are whole drops")
            if (value < 0 || value > 100_000_000_000_000_000L) {
                throw EncodeError("XRP amount out of range")
            }
            return toBigEndian(POSITIVE or value, 8)
        }
        if (v !is JsonObject) throw EncodeError("bad amount")
        // An object is an issued amount: 8 bytes from iouBits, then 20 bytes of currency, then the
        // issuer.
        val result = toBigEndian(iouBits(stringValue(v["value"]!!)), 8) +
            currency(stringValue(v["currency"]!!)) +
            Xrpl.decodeAddress(stringValue(v["issuer"]!!))
        return result
    }

    // A currency: a three-character code or 40 hex digits.
    fun currency(code: String): UByteArray {
        // A three-character code sits at bytes 12 to 14 of twenty zero bytes, so "USD" leaves
        // bytes 0 to 11 and 15 to 19 zero.
        if (code.length == 3) {
            // XRP is refused here, and the ISSUE branch handles it before calling currency.
            if (code == "XRP") throw EncodeError("XRP is not a token currency")
            for (ch in code) {
                if (!ch.isLetterOrDigit() && ch !in "?!@#\$%^&*<>(){}[]|") {
                    throw EncodeError("bad currency code $code")
                }
            }
            val out = UByteArray(20)
            var i = 12
            for (ch in code) out[i++] = ch.code.toUByte()
            return out
        }
        // Forty hex digits are taken as the raw 20 bytes.
        if (code.length == 40) return hexBytes(code, 20)
        throw EncodeError("a currency is 3 characters or 40 hex digits")
    }

    /**
     * Keeps every listed field, TxnSignature included, whereas forSigning drops non-signing fields
     * and puts a four-byte prefix first.
     */
    fun encode(tx: JsonObject): UByteArray = encodeObject(tx, false)

    // Everything that signs: the SigningPubKey in, the signature out.
    fun forSigning(tx: JsonObject): UByteArray =
        ubyteArrayOf(0x53u, 0x54u, 0x58u, 0x00u) + encodeObject(tx, true)

    /**
     * Writes two uppercase digits per byte, so 10 becomes "0A".
     */
    fun hex(b: UByteArray): String =
        b.joinToString("") { it.toString(16).padStart(2, '0') }.uppercase()

    fun hexBytes(h: String, expectedLength: Int? = null): UByteArray {
        // Odd lengths fail before chunking, so every pair parses. The size check runs after
        // decoding, so 32 bytes need 64 digits.
        if (h.length % 2 != 0 || !h.all { it in "0123456789abcdefABCDEF" }) {
            throw EncodeError("not hex")
        }
        return h.chunked(2).map { it.toInt(16).toUByte() }.toUByteArray()
            .also { if (expectedLength != null && it.size != expectedLength) {
                throw EncodeError("expected $expectedLength bytes")
            } }
    }

    // An issued amount's 64 bits: the not-XRP bit, the sign, the exponent and the mantissa.
    fun iouBits(value: String): Long {
        val m = DECIMAL.matchEntire(value.trim())
            ?: throw EncodeError("not a number: $value")
        val (sign, intPart, frac, expText) = m.destructured
        // Rejects a lone sign or dot, which the pattern accepts because both digit groups may be
        // empty.
        if (intPart.isEmpty() && frac.isEmpty()) throw EncodeError("not a number: $value")
        var digits = intPart + frac
        // Folds the fraction into the exponent, so "1.5" gives digits "15" and exponent -1.
        var exponent = ((expText.ifEmpty { "0" }).toInt()) - frac.length
        digits = digits.trimStart('0')
        // Zero, of any sign or scale, is just the not-XRP bit with every other bit clear.
        if (digits.isEmpty()) return NOT_XRP // zero

        val significant = digits.trimEnd('0') // significant digits only

        // A mantissa holds 16 digits; the exponent runs from -96 to 80.
        if (significant.length > 16) {
            throw EncodeError("too many digits or out of range: $value")
        }
        // Moves trailing zeros into the exponent, so "100" gives significant "1" and exponent 2.
        exponent += digits.length - significant.length

        var mantissa = significant.toLong()
        // Scales up to 16 digits, so mantissa 1 with exponent 2 becomes 10^15 with exponent -13,
        // still 100. Likewise "1.5" ends as 1500000000000000 with exponent -15.
        while (mantissa < MIN_MANTISSA && exponent > MIN_EXP) {
            mantissa *= 10
            exponent--
        }
        while (mantissa > MAX_MANTISSA) {
            mantissa /= 10
            exponent++
        }
        if (exponent > MAX_EXP) throw EncodeError("amount too large: $value")
        // If the lower exponent limit stops the scaling first, the mantissa stays short and the
        // value is too small to express.
        if (mantissa < MIN_MANTISSA || exponent < MIN_EXP) throw EncodeError("amount too small: $value")
        val neg = if (sign == "-") 0L else POSITIVE
        // From the top, the layout is the not-XRP bit, the sign bit (set when positive), 8
        // exponent bits holding exponent + 97, then 54 mantissa bits, so "1.5" stores 82 as its
        // exponent.
        return Long.MIN_VALUE or neg or ((97 + exponent).toLong() shl 54) or mantissa
    }
}
