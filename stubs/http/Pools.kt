// Stand-in for the pool list (https://pools.example/dex-activity/api/pools) that wallet.app.fetchPools reads:
// every AMM on the stand-in ledger, with its reserves, fee, worth and last-24-hours XRP volume.
package stubs.http

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.math.BigDecimal
import kotlinx.serialization.json.JsonObject
import stubs.node.Ledger
import stubs.node.XrplNodeStub
import stubs.node.l
import stubs.node.o
import stubs.node.obj
import stubs.node.s

val pools: Route.(XrplNodeStub) -> Unit = { node ->
    get("/pools.example/dex-activity/api/pools") {
        val list = synchronized(node.ledger) {
            val l = node.ledger
            l.amms().map { amm ->
                val pool = amm.s("Account")!!
                val a = assetOf(amm.o("Asset")); val b = assetOf(amm.o("Asset2"))
                obj("amm_account" to pool, "cur1" to a.first, "iss1" to a.second, "cur2" to b.first, "iss2" to b.second,
                    "sym1" to symbol(a.first), "sym2" to symbol(b.first),
                    "reserve1" to l.reserveOf(pool, a).toDouble(), "reserve2" to l.reserveOf(pool, b).toDouble(),
                    "fee_pct" to (amm.l("TradingFee") ?: 0L) / 1000.0,
                    "tvl_xrp" to (l.poolXrp(amm)?.toDouble() ?: 0.0), "vol_24h_xrp" to l.xrpVolume(pool))
            }
        }
        call.json(obj("pools" to list))
    }
}

/** The XRP that went into or out of [pool] in the last 24 hours of ledger time. */
private fun Ledger.xrpVolume(pool: String): Double {
    val since = now() - 86_400
    var drops = 0L
    for (r in txs) if (r.date >= since && pool in r.accounts) for (n in r.meta["AffectedNodes"] as List<*>) {
        val m = (n as JsonObject).o("ModifiedNode") ?: continue
        val now = m.o("FinalFields")?.takeIf { it.s("Account") == pool }?.s("Balance")?.toLong() ?: continue
        val before = m.o("PreviousFields")?.s("Balance")?.toLong() ?: continue
        drops += kotlin.math.abs(now - before)
    }
    return BigDecimal(drops).movePointLeft(6).toDouble()
}
