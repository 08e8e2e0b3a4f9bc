package xts.tx

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import xts.i18n.Words

/**
 * Builds the transactions that manage a token: a TrustSet to trust or drop an issuer's token, and a
 * Payment to send it. Token amounts are {currency, issuer, value} objects.
 */
object Tokens {
    /**
     * Ten to the fifteenth, kept as a decimal string like every other token value.
     */
    const val DEFAULT_LIMIT = "1000000000000000"

    // TrustSet flags: set or clear No Ripple on the trust line.
    const val TF_SET_NO_RIPPLE = 0x00020000L
    const val TF_CLEAR_NO_RIPPLE = 0x00040000L

    // Account-root flag bits (lsf*).
    private const val LSF_DEFAULT_RIPPLE = 0x00800000L
    private const val LSF_REQUIRE_AUTH = 0x00040000L
    private const val LSF_GLOBAL_FREEZE = 0x00400000L

    /** A TrustSet that trusts [issuer]'s [currency] up to [limit], with No Ripple set. */
    fun add(
        account: String,
        currency: String,
        issuer: String,
        limit: String = DEFAULT_LIMIT,
    ): JsonObject {
        require(account != issuer) { Words.t("tokens_a_wallet_can_t_hold_its", "a wallet can't hold its own token").toString() }
        return JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("TrustSet"),
                "Account" to JsonPrimitive(account),
                "Flags" to JsonPrimitive(TF_SET_NO_RIPPLE),
                "LimitAmount" to amount(currency, issuer, limit),
            ),
        )
    }

    /** A TrustSet that drops the trust line by setting its limit to zero. */
    fun remove(
        account: String,
        currency: String,
        issuer: String,
        clearNoRipple: Boolean,
    ): JsonObject =
        JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("TrustSet"),
                "Account" to JsonPrimitive(account),
                "Flags" to JsonPrimitive(if (clearNoRipple) TF_CLEAR_NO_RIPPLE else TF_SET_NO_RIPPLE),
                "LimitAmount" to amount(currency, issuer, "0"),
            ),
        )

    /**
     * A token amount as the {currency, issuer, value} object the protocol and the codec expect.
     */
    fun amount(
        currency: String,
        issuer: String,
        value: String,
    ): JsonObject =
        JsonObject(
            mapOf(
                "currency" to JsonPrimitive(currency),
                "issuer" to JsonPrimitive(issuer),
                "value" to JsonPrimitive(value),
            ),
        )

    /** Convert a user-entered token code to the ledger's form: a 3-character code as is, else the 40-digit hex code. */
    fun currencyCode(input: String): String {
        val trimmed = input.trim()
        // A 3-character code goes to the ledger as is. XRP is refused because that code names the
        // native asset, not a token.
        if (trimmed.length == 3) {
            require(!trimmed.equals("XRP", ignoreCase = true)) { Words.t("tokens_xrp_is_not_a_token", "XRP is not a token") }
            require(trimmed.all { it.isLetterOrDigit() }) { Words.t("tokens_letters_and_digits_only", "letters and digits only") }
            return trimmed
        }
        // This check runs before the length rule, so a 40-character hex string is taken as an
        // already-encoded code and only upper-cased.
        if (trimmed.length == 40 && trimmed.all { it in "0123456789ABCDEFabcdef" }) return trimmed.uppercase()
        require(trimmed.length in 4..20) {
            Words.t("tokens_a_token_code_is_3_to", "a token code is 3 to 20 characters")
        }
        // Codes 33 to 126 are printable ASCII without space, one byte each, so 20 characters fill
        // exactly 40 hex digits. For example, "ABCD" becomes "41424344" followed by 32 zeros.
        require(trimmed.all { it.code in 33..126 }) {
            Words.t("tokens_plain_letters_digits_and_symbols_only", "plain letters, digits and symbols only")
        }
        // The code's bytes as hex; the ledger fixes a 20-byte code, so a shorter code is right-padded with zeros.
        val raw = trimmed.encodeToByteArray()
        return raw.joinToString("") { "%02x".format(it.toInt() and 0xff) }.uppercase().padEnd(40, '0')
    }

    /** A Payment of a token; SendMax covers the transfer fee when neither side is the issuer. */
    fun payment(
        from: String,
        to: String,
        currency: String,
        issuer: String,
        value: String,
        transferRate: Long,
        destinationTag: Long? = null,
        memo: String? = null,
    ): JsonObject {
        require(from != to) { Words.t("donation_a_wallet_can_t_pay_itself", "a wallet can't pay itself").toString() }
        val amt = value.toDoubleOrNull()
        require(amt != null && amt.toDouble() > 0.0) { Words.t("build_the_amount_must_be_more_than", "the amount must be more than zero").toString() }
        val fields =
            mutableMapOf<String, JsonElement>(
                "TransactionType" to JsonPrimitive("Payment"),
                "Account" to JsonPrimitive(from),
                "Destination" to JsonPrimitive(to),
                "Amount" to amount(currency, issuer, value),
                "Flags" to JsonPrimitive(0),
            )
        // A rate of 1_000_000_000 billionths means no fee, and the fee isn't charged when the
        // issuer sends or receives. SendMax is added only when both sides are other wallets and
        // the rate is above that.
        if (to != issuer && from != issuer && transferRate > 1_000_000_000L) {
            fields["SendMax"] = amount(currency, issuer, sendMax(value, transferRate))
        }
        if (destinationTag != null) {
            // DestinationTag is an unsigned 32-bit field.
            require(destinationTag in 0..0xFFFFFFFFL) { Words.t("build_tag_out_of_range", "tag out of range").toString() }
            fields["DestinationTag"] = JsonPrimitive(destinationTag)
        }
        // A null or blank memo adds no Memos field.
        val text = memo?.takeIf { it.isNotBlank() }
        if (text != null) {
            val memoField = Build.memos(text)
            fields["Memos"] = memoField
        }
        return JsonObject(fields)
    }

    // The most a payer must send for the receiver to get `value` after the token's transfer fee (the rate is in billionths).
    fun sendMax(
        value: String,
        transferRate: Long,
    ): String {
        val match =
            Regex("^(\\d*)(?:\\.(\\d*))?(?:[eE]([+-]?\\d+))?$").matchEntire(value.trim())
                ?: throw IllegalArgumentException(Words.t("tokens_not_a_number_x", "not a number: %1\$s", value))
        val whole = match.groupValues[1]
        val frac = match.groupValues[2]
        val exp = match.groupValues[3].ifEmpty { "0" }.toInt()
        // The value becomes an integer digit string times ten to the scale. The extra -9 takes the
        // rate back out of billionths.
        var digits = (whole + frac).trimStart('0')
        var scale = exp - frac.length - 9
        // Zero, "" and "." all become "0", and a zero product returns "0".
        if (digits.isEmpty()) digits = "0"
        var product = multiply(digits, transferRate.toString()).trimStart('0')
        if (product.isEmpty()) return "0"
        // Tokens hold at most 15 significant digits. Any nonzero dropped digit rounds the kept
        // part up, so SendMax never falls below the exact amount.
        if (product.length > 15) {
            val dropped = product.substring(15)
            scale += dropped.length
            product =
                product.substring(0, 15).let { kept ->
                    if (dropped.all { it == '0' }) kept else increment(kept)
                }
        }
        // Trailing zeros move into the exponent. For example, "10" at rate 1002000000 gives
        // product 10020000000 with scale -9. The mantissa is "1002" and the result is "1002e-2",
        // which is 10.02.
        val mantissa = product.trimEnd('0')
        val resultExp = scale + product.length - mantissa.length
        return if (resultExp == 0) mantissa else "${mantissa}e$resultExp"
    }

    // digits * multiplier, as base-10 strings.
    private fun multiply(
        digits: String,
        multiplier: String,
    ): String {
        // One cell per possible digit, so the result may start with zeros, which the caller trims.
        // Each step carries into the next-higher cell, so every cell ends as a single digit.
        val result = IntArray(digits.length + multiplier.length)
        for (a in digits.indices.reversed()) {
            for (b in multiplier.indices.reversed()) {
                result[a + b + 1] += (digits[a] - '0') * (multiplier[b] - '0')
                result[a + b] += result[a + b + 1] / 10
                result[a + b + 1] %= 10
            }
        }
        return buildString {
            for (digit in result) append(digit)
        }
    }

    // digits + 1, as a base-10 string.
    private fun increment(digits: String): String {
        val chars = digits.toCharArray()
        var i = chars.lastIndex
        while (i >= 0) {
            if (chars[i] == '9') {
                chars[i] = '0'
                i--
            } else {
                chars[i]++
                return String(chars)
            }
        }
        // All nines carry past the front, so "999" becomes "1000". In sendMax that 16th digit is a
        // 1 followed by zeros, which the trailing-zero trim folds into the exponent.
        return "1" + String(chars)
    }
}
