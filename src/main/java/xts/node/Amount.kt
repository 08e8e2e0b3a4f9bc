/*
 * Turns rippled amount JSON into display-ready amounts: drops become formatted XRP, and object
 * amounts get a readable currency name from Accounts.
 */
package xts.node

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A rippled amount: a drops string for XRP, a value object otherwise. */
data class Amount(
    val value: String,
    val currency: String,
    val issuer: String?,
) {
    /**
     * An object amount with no issuer field also counts as XRP here.
     */
    val isXrp: Boolean get() = issuer == null

    override fun toString(): String = "$value $currency"

    companion object {
        /**
         * Returns null for a non-numeric string, an object without a currency, or any other JSON;
         * for example, "1500000" becomes 1.5 XRP.
         */
        fun of(element: JsonElement?): Amount? { return when (element) {
            is JsonPrimitive -> element.contentOrNull?.toLongOrNull()
                ?.let { Amount(Accounts.formatXrp(it), "XRP", null) }
            is JsonObject -> Amount(
                value = element.str("value") ?: "0",
                currency = Accounts.currencyName(
                    element.str("currency") ?: return null,
                    element.str("issuer")
                ),
                issuer = element.str("issuer"),
            )
            else -> null
        } }
    }
}
