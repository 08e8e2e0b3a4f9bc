// Stand-in for the donation check (POST https://service.example/xts/donate-check) that wallet.app.Donations asks:
// it takes a token whose issuer is on the stand-in ledger and not frozen, and opens its collector's trust line for it.
package stubs.http

import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import stubs.node.Codec
import stubs.node.Keys
import stubs.node.Ledger
import stubs.node.XrplNodeStub
import stubs.node.obj
import stubs.node.s

/** The account donated tokens go to. */
val DONATION_COLLECTOR: String = Keys.address(Keys.accountIdFor(Keys.sha256("donation collector".toByteArray())))
private const val GLOBAL_FREEZE = 0x400000L

val donations: Route.(XrplNodeStub) -> Unit = { node ->
    post("/service.example/xts/donate-check") {
        val req = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
        val cur = req?.s("currency").orEmpty(); val iss = req?.s("issuer").orEmpty()
        val amount = req?.s("amount")?.toBigDecimalOrNull()
        val why = synchronized(node.ledger) {
            val l = node.ledger
            when {
                cur.isEmpty() || cur == "XRP" || amount == null || amount.signum() <= 0 -> "Send a token's currency, issuer and amount."
                l.root(iss) == null -> "That issuer isn't on the ledger."
                l.flags(iss) and GLOBAL_FREEZE != 0L -> "That token is frozen by its issuer."
                else -> {
                    if (l.root(DONATION_COLLECTOR) == null) node.fund(DONATION_COLLECTOR, 100 * Ledger.DROPS)
                    val room = l.limit(DONATION_COLLECTOR, iss, cur) - l.bal(DONATION_COLLECTOR, iss, cur)
                    if (room < amount) node.applyAs(obj("TransactionType" to "TrustSet", "Account" to DONATION_COLLECTOR,
                        "LimitAmount" to obj("currency" to cur, "issuer" to iss, "value" to (l.bal(DONATION_COLLECTOR, iss, cur) + amount + BigDecimal.ONE).toPlainString())))
                    null
                }
            }
        }
        call.json(if (why == null) obj("accept" to true, "receiver" to DONATION_COLLECTOR) else obj("accept" to false, "why" to why))
    }
}
