package xts.node

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Resolves LP-token balances into readable pool names by remembering the asset pair
 * of each AMM account.
 */
object LpPairs {
    /** Known pools keyed by their AMM account. */
    private var known: Map<String, LpPair> = emptyMap()

    /** One side of an amm_info `amount`/`amount2`: a drop string for XRP, an object for an IOU. */
    private fun side(element: JsonElement?): PoolAsset? = when {
        // Any primitive counts as XRP; its drop value is never read.
        element is JsonPrimitive -> PoolAsset("XRP", null)      // amount is a drop string for XRP
        // An object whose currency is "XRP" also maps to XRP with no issuer, matching the
        // primitive case.
        element is JsonObject -> element.str("currency")?.let { if (it == "XRP") PoolAsset("XRP", null) else PoolAsset(it, element.str("issuer")) }
        else -> null
    }

    /** The known pool pair for an AMM account, or null when none was recorded. */
    fun of(ammAccount: String): LpPair? = known[ammAccount]

    /** Parse the pair out of an `amm_info` result (`result.amm`). */
    fun parse(ammInfo: JsonObject): LpPair? {
        val a = ammInfo["amm"] as? JsonObject ?: return null
        // If either side fails to parse, the whole pair is null, never a half pair.
        return LpPair(side(a["amount"]) ?: return null, side(a["amount2"]) ?: return null)
    }

    /** Parse the pair from a ledger entry's `node` — the
     *  `Asset`/`Asset2` sides are stored as currency + issuer directly. */
    fun parseEntry(ledgerEntry: JsonObject): LpPair? {
        // Unlike parse, the sides sit directly on node, with no amm wrapper.
        val n = ledgerEntry["node"] as? JsonObject ?: return null
        return LpPair(side(n["Asset"]) ?: return null, side(n["Asset2"]) ?: return null)
    }

    /** Record the pool pair for an AMM account. */
    fun put(ammAccount: String, pair: LpPair) { known = known + (ammAccount to pair) }
}
