// Stand-ins for the app's HTTP services: the list that XrplNodeStub serves next to the node.
package stubs.http

import io.ktor.server.routing.Route
import stubs.node.XrplNodeStub

/** All the HTTP stand-ins, for [XrplNodeStub]'s services; the update server offers [versionCode]. */
fun allServices(versionCode: Int, versionName: String): List<Route.(XrplNodeStub) -> Unit> =
    listOf(fxRates, tokenServices, tokenIcons, pools, worth, donations, exchanges, updates(versionCode, versionName), diagnostics)
