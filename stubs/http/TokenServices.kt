// Stand-in for xrpltokenservices.com's token values (/explorer/api/<address>/lines) and DEX quote (/dex-activity/api/quote),
// read by wallet.app.TokenValues: worked out from the stand-in ledger's trust lines and AMM pools.
package stubs.http

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.math.BigDecimal
import stubs.node.Amt
import stubs.node.XrplNodeStub
import stubs.node.obj

/** US dollars per XRP, for quotes into a dollar token that has no pool on the ledger: this stand-in's own figure. */
const val USD_PER_XRP = 2.0
private val DOLLARS = setOf("USD", "RLUSD")

val tokenServices: Route.(XrplNodeStub) -> Unit = { node ->
    get("/xrpltokenservices.com/explorer/api/{address}/lines") {
        val address = call.parameters["address"]!!
        val lines = synchronized(node.ledger) {
            if (node.ledger.root(address) == null) emptyList()
            else node.ledger.holdings(address).map { (asset, v, _) ->
                obj("currency" to asset.first, "issuer" to asset.second, "balance" to Amt.fmt(v),
                    "est_xrp_value" to node.ledger.xrpValue(asset, v)?.toDouble())
            }
        }
        call.json(obj("account" to address, "lines" to lines))
    }
    get("/xrpltokenservices.com/dex-activity/api/quote") {
        val q = call.request.queryParameters
        val amount = q["amount"]?.toBigDecimalOrNull()
        val from = q["from_currency"].orEmpty() to q["from_issuer"]?.ifEmpty { null }
        val to = q["to_currency"].orEmpty() to q["to_issuer"]?.ifEmpty { null }
        if (amount == null || amount.signum() <= 0 || from.first.isEmpty() || to.first.isEmpty()) {
            call.json(obj("error" to "amount, from_currency and to_currency are needed"), HttpStatusCode.BadRequest); return@get
        }
        val rate = synchronized(node.ledger) {
            val fromXrp = node.ledger.xrpValue(from, BigDecimal.ONE)
            val toXrp = node.ledger.xrpValue(to, BigDecimal.ONE)
                ?: if (symbol(to.first) in DOLLARS) BigDecimal.ONE.divide(BigDecimal(USD_PER_XRP), MC) else null
            if (fromXrp == null || toXrp == null) null else fromXrp.divide(toXrp, MC)
        }
        if (rate == null) call.json(obj("error" to "no price for this pair"), HttpStatusCode.NotFound)
        else call.json(obj("rate" to rate.toDouble(), "amount_in" to amount.toDouble(), "amount_out" to (rate * amount).toDouble()))
    }
}
