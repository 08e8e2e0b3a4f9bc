/*
 * Sorts one pasted, typed or scanned string into a Scanned result such as a payment, a secret, a
 * transaction hash, a request, a tag, an unsupported kind or an invalid input. scan runs its
 * checks in a fixed order and returns at the first match. params, percentDecode, payment and
 * validate turn an address plus query fields into a checked payment, and decodeXAddress unpacks
 * the packed address form. requestUri builds a payment link under the same tag and amount rules.
 * The regexes are fixed object fields, and no call changes shared state.
 */
package xts.scan

import alneza.Xrpl
import xts.i18n.Words
import xts.keys.Bip39
import java.util.regex.Pattern
import kotlin.text.RegexOption.IGNORE_CASE
import kotlin.text.RegexOption.MULTILINE

/**
 * Classifies a pasted / typed / scanned token.
 */
object Scanner {

    /**
     * Used inside the ADDR and FAMILY_SEED character classes, so matched address and seed bodies
     * hold only these characters.
     */
    private const val ALPH = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"
    /**
     * The third group must start with 4 and the fourth with 8, 9, A or B; UUID and PAIRING reuse
     * it, with case ignored.
     */
    private const val UUID_RE = "[0-9A-F]{8}-[0-9A-F]{4}-4[0-9A-F]{3}-[89AB][0-9A-F]{3}-[0-9A-F]{12}"

    /**
     * Unanchored, so find and containsMatchIn locate an address anywhere in the text; a match is
     * 25 to 35 characters including the leading r.
     */
    private val ADDR = Regex("r[$ALPH]{24,34}")
    private val UUID = Regex(UUID_RE, IGNORE_CASE)
    private val PAIRING = Regex("$UUID_RE\\.$UUID_RE", IGNORE_CASE)
    private val TX_HASH = Regex("[0-9A-F]{64}", IGNORE_CASE)
    private val XAMAN_URL = Regex("^https?://(?:www\\.)?(?:xumm|xaman)\\.app(/[^?#]*)?(\\?[^#]*)?", IGNORE_CASE)
    /**
     * With MULTILINE, a seed may begin a line or follow a colon and spaces, as in "secret: s…";
     * the matched value keeps that prefix, which scan strips at the colon.
     */
    private val FAMILY_SEED = Regex("(^s|:[ \\t]*s)[$ALPH]{20,}", MULTILINE)
    /**
     * ED or 00 followed by 64 hex digits, 66 characters in all, bounded by word boundaries.
     */
    private val PRIVATE_KEY = Regex("\\b(ED|00)[0-9A-F]{64}\\b", IGNORE_CASE)
    /**
     * At least 34 hex byte pairs (68 digits), longer than a 64-digit hash or a 66-character key,
     * so neither matches on its own.
     */
    private val HEX_BLOB = Regex("([0-9A-F]{2}){34,}", IGNORE_CASE)
    /**
     * A name, a dollar sign, a domain with at least one dot, then an optional path; scan requires
     * the whole text to match.
     */
    private val PAY_ID = Regex("[^\\s$]+\\$[a-z0-9_-]+(\\.[a-z0-9_-]+)+(/\\S*)?", IGNORE_CASE)
    /**
     * 12 to 24 words of two or more letters separated by whitespace.
     */
    private val MNEMONIC = Regex("([a-z]{2,}\\s+){11,23}[a-z]{2,}", IGNORE_CASE)
    /**
     * Digits only, optionally after a label ending in a colon: "Tag: 123" gives group 2 "123"; "."
     * does not cross lines, so multi-line text fails.
     */
    private val BARE_TAG = Regex("^(.+:[ \\t]*)?([0-9]+)$")
    /**
     * A key=value pair at the start or after ? or &; the value stops at &, # or whitespace.
     */
    private val PARAM = Regex("(?:^|[?&])([A-Za-z0-9_]+)=([^&#\\s]*)")
    /**
     * A plain decimal with no sign or exponent; "1." and ".5" fail.
     */
    private val AMOUNT = Regex("^[0-9]+(\\.[0-9]+)?$")

    /**
     * Decodes the first hex blob to bytes and then text, and reports whether it reads as a
     * brace-wrapped object; "{}" is false because of the length test, and any exception gives
     * false.
     */
    private fun hexJson(text: String): Boolean {
        val m = HEX_BLOB.find(text)?.value ?: return false
        return try {
            val s = ByteArray(m.length / 2) { m.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                .decodeToString().trim()
            s.startsWith("{") && s.endsWith("}") && s.length > 2
        } catch (e: Exception) { false }
    }

    /**
     * Keys are lowercased, and the first occurrence wins, so "TO=a&to=b" yields to=a; values are
     * percent-decoded.
     */
    private fun params(input: String): MutableMap<String, String> {
        val out = mutableMapOf<String, String>()
        for (m in PARAM.findAll(input)) {
            val key = m.groupValues[1].lowercase()
            if (key !in out) out[key] = percentDecode(m.groupValues[2])
        }
        return out
    }

    private fun payment(input: String): Scanned {
        val p = params(input)
        // The !! depends on the caller having found an address in the input, as scan does before
        // calling this.
        var address = p["to"] ?: ADDR.find(input)!!.value
        var tagStr = p["tag"] ?: p["dt"] ?: p["dtag"] ?: p["destinationtag"]
        // With no tag field, digits right after the address are taken: "rAbc:42" or "rAbc 42"
        // gives 42.
        var tag: Long? = if (tagStr != null) tagStr.toLongOrNull()
            else Regex(Pattern.quote(address) + "[-: ]+([0-9]+)").find(input)?.groupValues?.get(1)?.toLongOrNull()
        // A tag field that is present but not a number is rejected rather than ignored.
        if (tagStr != null && tag == null) return Scanned.Invalid(Words.t("scanner_destination_tag", "destination tag"))
        var currency = p["currency"] ?: p["iou"]
        var issuer = p["issuer"]
        // A two-part currency value holds currency and issuer: the 3-character side is the currency.
        if (currency != null && issuer == null && currency.split(*charArrayOf(':')).size == 2) {
            val parts = currency.split(*charArrayOf(':'))
            when {
                // "rIss:USD" gives issuer rIss and currency USD; if neither side has 3 characters,
                // currency keeps its colon.
                parts[1].length == 3 -> { issuer = parts[0]; currency = parts[1] }
                parts[0].length == 3 -> { issuer = parts[1]; currency = parts[0] }
            }
        }
        val amount = p["amount"]
        val invoice = p["invoice"] ?: p["invoiceid"] ?: p["invid"] ?: p["inv"]
        val network = p["network"]
        return validate(address, tag, amount, currency, issuer, invoice, network)
    }

    /**
     * Collects bytes so multi-byte UTF-8 sequences such as %C3%A9 join into one character; other
     * characters are re-encoded to their UTF-8 bytes.
     */
    private fun percentDecode(input: String): String {
        if ('%' !in input) return input
        val bytes = mutableListOf<Byte>()
        var i = 0
        while (i < input.length) {
            val c = input[i]
            // A % without two following hex digits is copied as is; the length check keeps
            // substring in bounds.
            if (c == '%' && i + 3 <= input.length && input.substring(i + 1, i + 3)
                    .all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            ) {
                bytes.add(input.substring(i + 1, i + 3).toInt(16).toByte())
                i += 3
            } else {
                for (b in c.toString().encodeToByteArray()) bytes.add(b)
                i++
            }
        }
        return bytes.toByteArray().decodeToString()
    }

    /**
     * Checks run in order: address, network, tag range, amount, issuer; the first failure is
     * returned.
     */
    private fun validate(
        address: String, tag: Long?, amount: String?, currency: String?,
        issuer: String?, invoice: String?, network: String?,
    ): Scanned {
        var a = address
        var t = tag
        if (!isClassic(a)) {
            val x = decodeXAddress(a) ?: return Scanned.Invalid("address")
            if (x.third) return Scanned.WrongNetwork("TESTNET")
            // A tag packed in the address wins; a separate tag is used only when none is packed,
            // and equal tags pass.
            t = x.second ?: t
            if (x.second != null && tag != null && tag != x.second) {
                return Scanned.Invalid(Words.t("scanner_conflicting_destination_tags", "conflicting destination tags"))
            }
            a = x.first
        }
        // Only MAINNET or "0", in any case, is accepted; any other network is reported back
        // uppercased.
        if (network != null && network.uppercase() !in setOf("MAINNET", "0")) {
            return Scanned.WrongNetwork(network.uppercase())
        }
        if (t != null && t !in 0L..0xFFFFFFFFL) {
            return Scanned.Invalid(Words.t("scanner_destination_tag_range", "destination tag range"))
        }
        // Amounts made only of zeros and dots, such as "0.00", are rejected.
        if (amount != null && (!AMOUNT.matches(amount) || amount.all { it == '0' || it == '.' })) {
            return Scanned.Invalid("amount")
        }
        if (issuer != null && !isClassic(issuer)) return Scanned.Invalid(Words.t("scanner_issuer_address", "issuer address"))
        return Scanned.Payment(a, t, amount, currency, issuer, invoice)
    }

    /** Decode an X-address (either network) into classic address, tag and testnet flag. */
    fun decodeXAddress(input: String): Triple<String, Long?, Boolean>? {
        // Layout after decoding: bytes 0–1 select the network, 2–21 the account, 22 a tag flag,
        // 23–30 the tag.
        if (input.isEmpty() || (input[0] != 'X' && input[0] != 'T')) return null
        val b = try { Xrpl.base58Decode(input) } catch (e: Exception) { return null }
        if (b.size != 31) return null
        val testnet: Boolean
        when {
            (b[0].toInt() and 0xFF) == 0x05 && (b[1].toInt() and 0xFF) == 0x44 -> testnet = false
            (b[0].toInt() and 0xFF) == 0x04 && (b[1].toInt() and 0xFF) == 0x93 -> testnet = true
            else -> return null
        }
        val account = b.copyOfRange(2, 22)
        var tagVal = 0L
        // Little-endian: byte 23 is least significant, so 0x2A there with zero elsewhere gives 42.
        for (k in 7 downTo 0) tagVal = (tagVal shl 8) or (b[23 + k].toLong() and 0xFF)
        val tag = when (b[22].toInt() and 0xFF) {
            // Flag 0 needs an all-zero tag and flag 1 a 32-bit tag; any other flag, or a breach,
            // returns null.
            0 -> if (tagVal != 0L) return null else null as Long?
            1 -> if (tagVal !in 0L..0xFFFFFFFFL) return null else tagVal
            else -> return null
        }
        return Triple(Xrpl.encodeAddress(account), tag, testnet)
    }

    /**
     * Any exception from decodeAddress counts as not classic.
     */
    fun isClassic(input: String): Boolean = try {
        Xrpl.decodeAddress(input); true
    } catch (e: Exception) { false }

    const val REQUEST_BASE: String = "https://wallet.example/pay/"

    /**
     * Build a payment link carrying the optional amount, tag, currency and issuer.
     */
    fun requestUri(
        address: String, tag: Long? = null, amount: String? = null,
        currency: String? = null, issuer: String? = null,
    ): String {
        // Each failed require throws IllegalArgumentException with a localized message.
        require(isClassic(address)) { Words.t("scanner_not_a_valid_address", "not a valid address") }
        require(tag == null || tag in 0L..0xFFFFFFFFL) { Words.t("scanner_destination_tag_out_of_range", "destination tag out of range") }
        require(amount == null || (AMOUNT.matches(amount) && !amount.all { it == '0' || it == '.' })) {
            Words.t("scanner_bad_amount", "bad amount")
        }
        require((currency == null) == (issuer == null)) {
            Words.t("scanner_a_token_needs_both_currency_and", "a token needs both currency and issuer")
        }
        require(issuer == null || isClassic(issuer)) { Words.t("scanner_bad_issuer", "bad issuer") }
        // Query order is amount, dt, currency, issuer; values are not percent-encoded. Address a,
        // tag 7, amount "1.5" gives "?amount=1.5&dt=7".
        val q = buildList {
            amount?.let { add("amount=$it") }
            tag?.let { add("dt=$it") }
            currency?.let { add("currency=$it") }
            issuer?.let { add("issuer=$it") }
        }
        return REQUEST_BASE + address + (if (q.isEmpty()) "" else "?" + q.joinToString("&"))
    }

    /**
     * Classify one token. Order matters.
     */
    fun scan(input: String): Scanned {
        var text = input.trim()
        if (text.isEmpty()) return Scanned.Invalid("empty")

        // 0. X-address heads straight to payment handling: never mnemonic,
        // never private key.
        decodeXAddress(text)?.let {
            return if (it.third) Scanned.WrongNetwork("TESTNET")
            else Scanned.Payment(it.first, it.second)
        }

        // Text tested for a hex blob: the link's identifier segment, else the whole input.
        var hexInput = text
        // 1. Xaman / xumm hosted forms.
        XAMAN_URL.find(text)?.let { m ->
            var path = m.groupValues[1].replace("/+".toRegex(), "/").removePrefix("/")
            val query = m.groupValues[2]
            val segs = path.split("/")
            if (segs.size > 1) {
                val ident = percentDecode(segs[1])
                hexInput = ident
                if (UUID.matches(ident) || PAIRING.matches(ident)) return Scanned.XamanRequest
                if (segs[0].lowercase() == "tx" && TX_HASH.matches(ident))
                    return Scanned.TxHash(ident.uppercase())
                if (segs[0].lowercase() == "detect") {
                    val rest = segs.drop(1).joinToString("/")
                    val f = rest.lowercase()
                    val p = params(query)
                    when {
                        f.startsWith("xapp:") -> return Scanned.Unsupported("XummXapp")
                        f.startsWith("secret") ->
                            return if (p["type"]?.lowercase() == "alt-family-seed" && p["name"] != null
                            ) Scanned.Unsupported("XrplAltFamilySeedAlphabet")
                            else Scanned.Invalid(Words.t("scanner_not_recognised", "not recognised"))
                        f.startsWith("feature:") ->
                            return if (p["type"].isNullOrEmpty()) Scanned.Invalid(Words.t("scanner_not_recognised", "not recognised"))
                            else Scanned.Unsupported("XummFeature")
                    }
                    // Unmatched detect links continue with the inner part:
                    // ".../detect/rAbc?amount=1" becomes "rAbc?amount=1" and scans as a payment.
                    text = rest + query
                }
            }
        }
        // 2. Secrets, checked on the percent-decoded text before payments.
        val decoded = percentDecode(text)
        FAMILY_SEED.find(decoded)?.let { m -> return Scanned.Secret(
            SecretType.FAMILY_SEED,
            m.value.substringAfter(':').trim(),
        ) }
        PRIVATE_KEY.find(decoded)?.let { m -> return Scanned.Secret(
            SecretType.PRIVATE_KEY,
            m.value.uppercase(),
        ) }
        if ('$' in decoded && PAY_ID.matches(decoded)) return Scanned.Unsupported("PayId")
        // For Xaman links, hexInput is only the identifier segment, so hex in the query is not
        // tested; any address in the text skips this branch.
        if (HEX_BLOB.containsMatchIn(hexInput) && !ADDR.containsMatchIn(text)) {
            return if (hexJson(hexInput)) Scanned.Unsupported("XrplTransactionTemplate")
            else Scanned.Unsupported("XrplSignedTransaction")
        }
        // 3. Payments — a classic address anywhere.
        // A classic address with a tag on a later line.
        val multiLineAddressMatch = ADDR.find(text)
        // For non-link text over several lines, the first digits after the address become the tag:
        // "rAbc\nTag 12" gives 12; query fields are ignored here.
        if (multiLineAddressMatch != null && '\n' in text && "://" !in text) {
            val remainder = text.substring(multiLineAddressMatch.range.last + 1)
            val digits = Regex("[0-9]+").find(remainder)?.value
            return validate(
                multiLineAddressMatch.value,
                digits?.toLongOrNull(), null, null, null, null, null,
            )
        }
        if (ADDR.containsMatchIn(text)) return payment(text)
        // 4. Bare mnemonic: every word must be a BIP39 word.
        MNEMONIC.find(decoded)?.let { m ->
            val trimmed = m.value.trim().lowercase()
            val words = trimmed.split("\\s+".toRegex())
            // One unknown word makes the whole input invalid instead of falling through to later
            // checks.
            if (words.any { !Bip39.isWord(it) })
                return Scanned.Invalid(Words.t("scanner_not_bip39_words", "not BIP39 words"))
            return Scanned.Secret(SecretType.MNEMONIC, words.joinToString(" "))
        }
        // 5. Bare destination tag, translation links or request UUIDs.
        BARE_TAG.find(text)?.let { m ->
            val d = m.groupValues[2].trimStart('0').ifEmpty { "0" }.toLongOrNull()
            // Leading zeros are stripped, so "000" gives 0; values above 4294967295, or too long
            // for Long, are invalid.
            return if (d != null && d <= 0xFFFFFFFFL) Scanned.Tag(d)
            else Scanned.Invalid(Words.t("scanner_not_recognised", "not recognised"))
        }
        if (text.startsWith("xumm://translation/"))
            return Scanned.Unsupported("XummTranslation")
        // Reached only when nothing earlier matched; the part after the scheme must be exactly one
        // request UUID.
        for (scheme in listOf("xumm://", "xaman://")) {
            if (text.startsWith(scheme) && UUID.matches(text.removePrefix(scheme)))
                return Scanned.XamanRequest
        }
        return Scanned.Invalid(Words.t("scanner_not_recognised", "not recognised"))
    }
}
