// Stand-in for the app's HTTP services (shared part): what tokens are worth in XRP, read from the stand-in ledger's AMM pools.
package stubs.http

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import java.math.BigDecimal
import java.math.MathContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import stubs.node.Codec
import stubs.node.Ledger
import stubs.node.ammOf
import stubs.node.l
import stubs.node.o
import stubs.node.s

internal typealias Asset = Pair<String, String?>

internal suspend fun RoutingCall.json(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

/** A currency as people read it: "USD", or the ASCII inside a 40-hex code ("RLUSD"). */
internal fun symbol(cur: String): String {
    if (cur.length != 40) return cur
    val b = Codec.unhex(cur)
    if (b[0] == 0x03.toByte()) return "LP"
    val text = b.filter { it != 0.toByte() }.toByteArray()
    return if (text.isNotEmpty() && text.all { it in 0x20..0x7e }) String(text, Charsets.US_ASCII) else cur
}

/** An AMM entry's asset from its "Asset"/"Asset2" field. */
internal fun assetOf(o: JsonObject?): Asset = o!!.s("currency")!!.let { c -> c to if (c == "XRP") null else o.s("issuer") }

/** What a pool account holds of [asset]. */
internal fun Ledger.reserveOf(pool: String, asset: Asset): BigDecimal =
    if (asset.second == null) BigDecimal(drops(pool)).movePointLeft(6) else bal(pool, asset.second!!, asset.first)

internal fun Ledger.amms(): List<JsonObject> = state.values.filter { it.s("LedgerEntryType") == "AMM" }.sortedBy { it.s("index") }

/** The XRP worth of [amount] of [asset]: at the spot price of its pool against XRP; an LP token as its share of the pool. Null when unpriced. */
internal fun Ledger.xrpValue(asset: Asset, amount: BigDecimal): BigDecimal? {
    val (cur, iss) = asset
    if (iss == null) return amount
    val root = root(iss)
    root?.s("AMMID")?.let { id ->
        val amm = state[id] ?: return null
        val total = BigDecimal(amm.o("LPTokenBalance")!!.s("value"))
        val whole = poolXrp(amm) ?: return null
        return if (total.signum() == 0) null else whole.multiply(amount).divide(total, MC)
    }
    val amm = ammOf(asset, "XRP" to null) ?: return null
    val pool = amm.s("Account")!!
    val tokens = reserveOf(pool, asset)
    if (tokens.signum() <= 0) return null
    return reserveOf(pool, "XRP" to null).multiply(amount).divide(tokens, MC)
}

/** A pool's whole worth in XRP, when each side has a price. */
internal fun Ledger.poolXrp(amm: JsonObject): BigDecimal? {
    val pool = amm.s("Account")!!
    val a = assetOf(amm.o("Asset")); val b = assetOf(amm.o("Asset2"))
    val x = xrpValue(a, reserveOf(pool, a)) ?: return null
    val y = xrpValue(b, reserveOf(pool, b)) ?: return null
    return x + y
}

/** An account's trust-line holdings: (asset, balance, frozen by the issuer). */
internal fun Ledger.holdings(address: String): List<Triple<Asset, BigDecimal, Boolean>> =
    ownedBy(address).filter { it.s("LedgerEntryType") == "RippleState" }.mapNotNull { e ->
        val low = e.o("LowLimit")!!.s("issuer") == address
        val peer = e.o(if (low) "HighLimit" else "LowLimit")!!.s("issuer")!!
        val cur = e.o("Balance")!!.s("currency")!!
        val v = bal(address, peer, cur)
        val frozen = (e.l("Flags") ?: 0L) and (if (low) HIGH_FREEZE else LOW_FREEZE) != 0L
        if (v.signum() > 0) Triple(cur to peer, v, frozen) else null
    }

internal val MC = MathContext(16)
private const val LOW_FREEZE = 0x400000L
private const val HIGH_FREEZE = 0x800000L
