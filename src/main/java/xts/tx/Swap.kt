package xts.tx

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import xts.i18n.Words
import xts.node.Amount

/**
 * Swap: asset exchange via XRPL offers.
 *
 * An immediate swap is an OfferCreate selling what you give and buying what you receive, with
 * tfImmediateOrCancel set so whatever does not fill at once is cancelled instead of left in the
 * book. The offer is funded from the swapper's own balance (TakerGets).
 */
object Swap {

    /** Unix time of the ledger epoch; ledger timestamps count seconds from here. */
    const val RIPPLE_EPOCH = 946_684_800L

    /** Convert a decimal amount to the JSON Amount wire form for a fungible asset. */
    fun amount(code: String, issuer: String?, value: BigDecimal): JsonElement =
        if (issuer == null) {
            // XRP, in integer drops.
            JsonPrimitive(drops(value).toString())
        } else {
            Tokens.amount(code, issuer, iouValue(value))
        }

    /** Render an IOU decimal for the wire: at most 15 significant digits, rounded down, in plain notation. */
    fun iouValue(v: BigDecimal): String {
        if (v.signum() == 0) return "0"
        // Rounding DOWN keeps the sent value from ever exceeding the caller's amount, e.g.
        // 1.23456789012345678 becomes 1.23456789012345.
        val rounded = v.round(MathContext(15, RoundingMode.DOWN))
        val normalised = if (rounded.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else rounded.stripTrailingZeros()
        // Plain notation keeps exponents off the wire: 1000.00 strips to 1E+3 but is sent as
        // "1000".
        return normalised.toPlainString()
    }

    /**
     * A limit order with an optional expiry. Unlike the IOC `offer` it carries no Flags, so it rests
     * in the book until crossed or `expiration` lapses. `expiration` is in Unix seconds and is sent
     * as ledger time (seconds since RIPPLE_EPOCH).
     */
    fun limit(
        account: String,
        fromCode: String, fromIssuer: String?, give: BigDecimal,
        toCode: String, toIssuer: String?, atLeast: BigDecimal,
        expiration: Long? = null,
    ): JsonObject {
        // Reusing `offer` applies its same-asset and positive-amount checks to limit orders too.
        // Its rounded-down TakerPays is replaced below.
        val base = offer(account, fromCode, fromIssuer, give, toCode, toIssuer, atLeast)
        // TakerPays rounded UP so the order never asks for less than `atLeast`. XRP takes a drops
        // string, IOUs take an amount object.
        val takerPays: JsonElement = if (toIssuer == null) {
            // Example: 1.0000001 XRP is 1000000.1 drops, sent as 1000001. longValueExact throws
            // ArithmeticException beyond the Long range.
            val drops = atLeast.movePointRight(6).setScale(0, RoundingMode.UP).longValueExact()
            JsonPrimitive(drops.toString())
        } else {
            // Rounding UP to 15 significant digits keeps the sent value at or above `atLeast`.
            val rounded = atLeast.round(MathContext(15, RoundingMode.UP))
            val normalised = if (rounded.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else rounded.stripTrailingZeros()
            Tokens.amount(toCode, toIssuer, normalised.toPlainString())
        }
        // Dropping Flags removes tfImmediateOrCancel, so the offer can rest in the book.
        val withTaker = (base - "Flags") + ("TakerPays" to takerPays)
        // This literal equals RIPPLE_EPOCH. For example, Unix 946_684_900 is sent as ledger time
        // 100.
        val withExpiry = if (expiration != null) withTaker + ("Expiration" to JsonPrimitive(expiration - 946_684_800L)) else withTaker
        return JsonObject(withExpiry)
    }

    /**
     * A missing "offers" array yields an empty list. Entries without a numeric seq or a readable
     * amount are skipped, not reported. Ledger expiration is turned back into Unix seconds.
     */
    fun open(answer: JsonObject): List<Open> =
        ((answer["offers"] as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull {
            val o = it as? JsonObject ?: return@mapNotNull null
            Open(
                sequence = o["seq"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null,
                gives = Amount.of(o["taker_gets"]) ?: return@mapNotNull null,
                wants = Amount.of(o["taker_pays"]) ?: return@mapNotNull null,
                expiresUnix = o["expiration"]?.jsonPrimitive?.longOrNull?.plus(946_684_800L),
            )
        }

    /** Cancel a standing offer by its ledger sequence. */
    fun cancel(account: String, offerSequence: Long): JsonObject =
        JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("OfferCancel"),
                "Account" to JsonPrimitive(account),
                "OfferSequence" to JsonPrimitive(offerSequence),
            )
        )

    /** OfferCreate flag tfImmediateOrCancel. */
    const val TF_IMMEDIATE_OR_CANCEL = 0x00020000L

    /** Whole XRP drops in `xrp`, rounded down. */
    fun drops(xrp: BigDecimal): Long = xrp.movePointRight(6).setScale(0, RoundingMode.DOWN).longValueExact()

    /**
     * Build the IOC OfferCreate: give `give` of the source asset for at least `atLeast` of the
     * target. tfImmediateOrCancel cancels whatever does not fill at once.
     */
    fun offer(
        account: String,
        fromCode: String, fromIssuer: String?, give: BigDecimal,
        toCode: String, toIssuer: String?, atLeast: BigDecimal,
    ): JsonObject {
        // The same code is allowed under different issuers. Only an identical code and issuer
        // pair, including XRP to XRP, is rejected.
        require(fromCode != toCode || fromIssuer != toIssuer) { Words.t("liquidity_pick_two_different_tokens", "Pick two different tokens.") }
        require(give.signum() > 0) { Words.t("escrows_enter_an_amount_more_than_zero", "Enter an amount more than zero.") }
        require(atLeast.signum() > 0) { Words.t("swap_the_amount_you_d_get_is", "The amount you'd get is too small to swap.") }
        val takerGets = amount(fromCode, fromIssuer, give)
        val takerPays = amount(toCode, toIssuer, atLeast)
        // A positive `give` under one drop rounds down to "0", e.g. 0.0000009 XRP. Only the XRP
        // side is a primitive here, so IOU objects skip this check.
        if (takerGets is JsonPrimitive) require(takerGets.content.toLong() > 0L) { Words.t("swap_that_s_less_than_the_smallest", "That's less than the smallest XRP amount.") }
        if (takerPays is JsonPrimitive) require(takerPays.content.toLong() > 0L) { Words.t("swap_the_xrp_you_d_get_is", "The XRP you'd get is less than the smallest amount.") }
        return JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("OfferCreate"),
                "Account" to JsonPrimitive(account),
                // What the swapper GIVES (their own funds).
                "TakerGets" to takerGets,
                // The least the swapper takes in return.
                "TakerPays" to takerPays,
                "Flags" to JsonPrimitive(TF_IMMEDIATE_OR_CANCEL),
            )
        )
    }

    /** Slippage presets (percent). */
    val SLIPPAGES = listOf(0.5, 1.0, 2.0, 5.0)

    /**
     * The minimum acceptable output for a swap: the quoted `estimate` reduced by `slippagePercent`.
     * `minimum(estimate, pct) = estimate * (1 - pct/100)`. A `slippagePercent` of 0 returns the
     * estimate unchanged.
     */
    fun minimum(estimate: BigDecimal, slippagePercent: Double): BigDecimal =
        estimate * (BigDecimal.ONE - BigDecimal(slippagePercent.toString()).movePointLeft(2))

    /** One open offer of the account, as read by `open`; `expiresUnix` is in Unix seconds. */
    data class Open(
        val sequence: Long,
        val gives: Amount,
        val wants: Amount,
        val expiresUnix: Long?,
    )
}
