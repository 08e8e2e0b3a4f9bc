package xts.tx

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import xts.i18n.Words

/**
 * Builds unsigned XRPL transactions as JSON. Fees and sequences are left to
 * the caller.
 */
object Build {

    /** Upper-case hex of [bytes], two digits per byte. */
    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }.uppercase()

    fun xrpPayment(
        from: String,
        to: String,
        drops: Long,
        tag: Long? = null,
        memo: String? = null,
    ): JsonObject {
        // Zero and negative amounts are rejected before anything is built.
        require(drops > 0) { Words.t("build_the_amount_must_be_more_than", "the amount must be more than zero") }
        require(from != to) { Words.t("build_a_wallet_cannot_pay_itself", "a wallet cannot pay itself") }

        return buildJsonObject {
            put("TransactionType", JsonPrimitive("Payment"))
            put("Account", JsonPrimitive(from))
            put("Destination", JsonPrimitive(to))
            put("Amount", JsonPrimitive(drops.toString()))
            if (tag != null) {
                // The tag must fit in 32 unsigned bits. A failure throws while building, so no
                // partial object is returned.
                require(tag in 0..0xFFFF_FFFFL) {
                    Words.t("build_tag_out_of_range", "tag out of range")
                }
                put("DestinationTag", JsonPrimitive(tag))
            }
            // A blank memo is left out.
            if (!memo.isNullOrBlank()) put("Memos", memos(memo))
        }
    }

    /** A Memos array holding [text] as one plain-text memo, type and data in hex. */
    fun memos(text: String): JsonArray {
        val data = text.encodeToByteArray()
        // A memo is at most a kilobyte, and the limit is in octets, not letters.
        require(data.size <= 1024) {
            Words.t("build_a_memo_is_at_most_1", "a memo is at most 1 KB")
        }
        return buildJsonArray {
            add(buildJsonObject {
                put("Memo", buildJsonObject {
                    put("MemoType", JsonPrimitive(hex("text/plain".encodeToByteArray())))
                    put("MemoData", JsonPrimitive(hex(data)))
                })
            })
        }
    }
    /**
     * "12.5" to drops, or null if the text is not an amount. Commas are
     * removed, and at most six decimal places are accepted.
     */
    fun xrpToDrops(text: String): Long? {
        val t = text.replace(",", "").trim()
        // At most 11 whole digits and no sign, so negative or huge text gives null and the result
        // stays far inside a Long: 99,999,999,999.999999 is about 1e17 drops.
        val match = "^(\\d{1,11})(?:\\.(\\d{1,6}))?$".toRegex().matchEntire(t) ?: return null
        val whole = (match.groupValues[1].toLong())
        // An absent fraction group is an empty string. A present one is padded to six digits, so
        // "12.5" gives 12 * 1,000,000 + 500,000 = 12,500,000 drops.
        val frac = if (match.groupValues.size > 2 && match.groupValues[2].isNotEmpty())
            (match.groupValues[2].padEnd(6, '0')).toLong() else 0L
        return whole * 1_000_000 + frac
    }
}
