// Stand-in for the fiat-rate file (https://fx.example/data/fx.json) that wallet.app.Fiat reads.
package stubs.http

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import stubs.node.XrplNodeStub
import stubs.node.obj

/** Units of each currency per US dollar: this stand-in's own table. */
val FX_PER_USD = mapOf("USD" to 1.0, "AUD" to 1.52, "EUR" to 0.92, "GBP" to 0.79, "JPY" to 151.0, "CAD" to 1.37, "CHF" to 0.88, "KRW" to 1380.0)

val fxRates: Route.(XrplNodeStub) -> Unit = {
    get("/fx.example/data/fx.json") {
        call.json(obj("base" to "USD", "rates" to kotlinx.serialization.json.JsonObject(FX_PER_USD.mapValues { stubs.node.j(it.value) })))
    }
}
