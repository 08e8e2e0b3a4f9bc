package xts.tx

import java.math.BigDecimal
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import xts.i18n.Words
import xts.node.Token

/**
 * Donating a token balance: which collector can take it, and the Payment that hands the whole
 * balance over.
 */
object Donation {
    /** tfPartialPayment: the collector gets what is left once the issuer's transfer fee is taken. */
    private const val TF_PARTIAL_PAYMENT = 0x00020000L

    /** Collector accounts whose trust lines are read to see which tokens they take. */
    val RECEIVERS: List<String> = emptyList()

    /**
     * The first collector in [lines] (collector -> its tokens) holding a trust line for [code] of
     * [issuer] with room for [balance], or null.
     */
    fun receiver(lines: Map<String, List<Token>>, code: String, issuer: String, balance: String): String? {
        val amount = balance.toBigDecimalOrNull() ?: return null
        return lines.entries.firstOrNull { (_, tokens) ->
            tokens.any { t ->
                val room = (t.limit.toBigDecimalOrNull() ?: BigDecimal.ZERO) -
                    (t.balance.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                t.code == code && t.issuer == issuer && room >= amount
            }
        }?.key
    }

    /**
     * A Payment of [amount] of [token] (issued by [issuer]) from [account] to [collector]. SendMax
     * is the same amount and partial payment is allowed, so the whole balance leaves even when the
     * issuer charges a transfer fee.
     */
    fun tokenPayment(account: String, token: String, issuer: String, amount: String, collector: String): JsonObject {
        require(account != collector) { Words.t("donation_a_wallet_can_t_pay_itself", "a wallet can't pay itself") }
        require((amount.toBigDecimalOrNull() ?: BigDecimal.ZERO).signum() > 0) {
            Words.t("build_the_amount_must_be_more_than", "the amount must be more than zero")
        }
        return JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("Payment"),
                "Account" to JsonPrimitive(account),
                "Destination" to JsonPrimitive(collector),
                "Amount" to Tokens.amount(token, issuer, amount),
                "SendMax" to Tokens.amount(token, issuer, amount),
                "Flags" to JsonPrimitive(TF_PARTIAL_PAYMENT),
            ),
        )
    }
}
