// Stand-in for the exchange address list (https://wallet-data.example/xts/exchanges.json) that wallet.app.Chain.loadExchanges
// reads: the stand-in ledger's accounts that require a destination tag, named by their Domain.
package stubs.http

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import stubs.node.Codec
import stubs.node.Ledger
import stubs.node.XrplNodeStub
import stubs.node.l
import stubs.node.obj
import stubs.node.s

val exchanges: Route.(XrplNodeStub) -> Unit = { node ->
    get("/wallet-data.example/xts/exchanges.json") {
        val list = synchronized(node.ledger) {
            node.ledger.state.values.filter { it.s("LedgerEntryType") == "AccountRoot" && (it.l("Flags") ?: 0L) and Ledger.LSF_REQUIRE_DEST_TAG != 0L }
                .sortedBy { it.s("Account") }
                .map { obj("address" to it.s("Account"), "name" to it.s("Domain")?.let { d -> String(Codec.unhex(d), Charsets.UTF_8) }, "kind" to "exchange") }
        }
        call.json(obj("exchanges" to list))
    }
}
