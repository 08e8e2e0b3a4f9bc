// Stand-in for the portfolio service (https://worth.example/dex-activity/api/portfolio and …/portfolio/refresh) that
// wallet.app.WorthScreen reads: each account's XRP, tokens and pool shares on the stand-in ledger, valued in XRP.
package stubs.http

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.math.BigDecimal
import kotlinx.serialization.json.JsonObject
import stubs.node.Amt
import stubs.node.Ledger
import stubs.node.XrplNodeStub
import stubs.node.o
import stubs.node.obj
import stubs.node.s

val worth: Route.(XrplNodeStub) -> Unit = { node ->
    get("/worth.example/dex-activity/api/portfolio") {
        val addresses = call.request.queryParameters["address"].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        call.json(synchronized(node.ledger) { node.ledger.portfolio(addresses) })
    }
    post("/worth.example/dex-activity/api/portfolio/refresh") {
        call.json(obj("ok" to true))
    }
}

private fun Ledger.portfolio(addresses: List<String>): JsonObject {
    var spendable = 0L; var reserved = 0L
    var tokensXrp = BigDecimal.ZERO; var lpXrp = BigDecimal.ZERO; var unpriced = 0
    val tokens = ArrayList<JsonObject>(); val lps = ArrayList<JsonObject>()
    for (a in addresses) {
        if (root(a) == null) continue
        val r = minOf(drops(a), reserve(owners(a)))
        reserved += r; spendable += drops(a) - r
        for ((asset, v, frozen) in holdings(a)) {
            val value = xrpValue(asset, v)
            val amm = root(asset.second!!)?.s("AMMID")?.let { state[it] }
            if (amm != null) {
                value?.let { lpXrp += it }
                lps += obj("sym1" to symbol(assetOf(amm.o("Asset")).first),
                    "sym2" to symbol(assetOf(amm.o("Asset2")).first),
                    "balance" to v.toDouble(), "value_xrp" to value?.toDouble())
            } else {
                if (value == null) unpriced++ else tokensXrp += value
                tokens += obj("account" to a, "currency" to asset.first, "issuer" to asset.second, "symbol" to symbol(asset.first),
                    "balance" to Amt.fmt(v).toDouble(), "value_xrp" to value?.toDouble(), "frozen" to frozen)
            }
        }
    }
    val xrp = BigDecimal(spendable + reserved).movePointLeft(6)
    return obj("ready" to true, "built_at" to System.currentTimeMillis() / 1000.0,
        "xrp" to obj("spendable" to BigDecimal(spendable).movePointLeft(6).toDouble(), "reserved" to BigDecimal(reserved).movePointLeft(6).toDouble()),
        "totals" to obj("value_xrp_incl_reserve" to (xrp + tokensXrp + lpXrp).toDouble(), "tokens_xrp" to tokensXrp.toDouble(),
            "token_count" to tokens.size, "lp_xrp" to lpXrp.toDouble(), "lp_count" to lps.size, "unpriced_count" to unpriced,
            "lp_missing" to lps.count { it["value_xrp"] == null }),
        "tokens" to tokens, "lp" to lps)
}
