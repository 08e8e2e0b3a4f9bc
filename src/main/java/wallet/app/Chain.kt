/*
 * Keeps the wallet's chosen network and its live node connection in one shared object, and uses
 * them to render an account's balance and a test-network badge. start or choose must run before
 * connections, events or readAccount are used, because those dereference node and reader with !!.
 * Each reconnect closes the old node, builds a new one with a matching reader and increments
 * generation. The composables key on generation, so they reload after a reconnect. A map from
 * address to exchange name is served from a preferences cache and refreshed on a background
 * thread, while faucet requests are sent as a blocking HTTP POST.
 */
package wallet.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import xts.node.AccountReader
import xts.node.Network
import xts.node.WsNode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.withContext
import xts.node.AccountState
import xts.node.Accounts
import xts.node.NodeError
import xts.node.NodeOffline

object Chain {
    private const val PREFS = "xts"

    /**
     * Compose state, so composables that read it recompose when choose or showAs changes it;
     * DEVNET only holds until start loads the saved value.
     */
    var network by mutableStateOf(Network.DEVNET)
        private set

    var node: WsNode? = null
        private set
    var reader: AccountReader? = null
        private set
    /**
     * BalanceLine keys its remembered state and its effect on this counter, so a network switch
     * discards the old balance and reads it again.
     */
    var generation by mutableIntStateOf(0)
        private set

    val connections get() = node!!.connections
    val events get() = node!!.events

    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs launched in this scope.
     */
    val work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Volatile because the refresh thread in loadExchanges replaces the whole map while the main
     * thread reads it.
     */
    @Volatile private var exchanges: Map<String,String> = emptyMap()
    /**
     * Off mainnet every address gives null, even when the map has an entry for it.
     */
    fun exchangeName(address: String): String? =
        if (network == Network.MAINNET) exchanges[address] else null
    fun getExchanges() = exchanges

    private fun connect() {
        node?.close()
        val n = WsNode(Hosts.url(network.wsUrl))
        reader = AccountReader(n)
        node = n
        generation++
    }

    /**
     * Changes only the network that is displayed: no preference is written and the current node
     * stays connected.
     */
    internal fun showAs(n: Network) {
        this.network = n
    }

    fun start(ctx: Context) {
        network = saved(ctx)
        connect()
    }

    /** The network saved by [choose]; mainnet when none (or an unknown name) is saved. */
    fun saved(ctx: Context): Network = Network.entries.firstOrNull { it.name ==
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("network", null)
    } ?: Network.MAINNET

    fun loadExchanges(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The cached JSON is applied at once, so names are available before the refresh finishes;
        // a cache that fails to parse yields an empty map.
        sp.getString("exchanges", null)?.let { exchanges = parseExchanges(it) }
        // Refresh the list in the background and cache it when it is usable.
        Thread {
            try {
                val url = URL(Hosts.url("https://wallet-data.example/xts/exchanges.json"))
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 20_000
                    if (conn.responseCode == 200) {
                        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                        val map = parseExchanges(body)
                        // An empty result, from bad JSON, a missing array or no entries, neither
                        // replaces the current map nor overwrites the cache.
                        if (map.isNotEmpty()) {
                            exchanges = map
                            sp.edit().putString("exchanges", body).apply()
                        }
                    }
                } finally { conn.disconnect() }
            } catch (_: Exception) {}
        }.start()
    }

    private fun parseExchanges(body: String): Map<String,String> {
        return try {
            val root = JSONObject(body)
            val arr = root.getJSONArray("exchanges")
            (0 until arr.length()).associate { i ->
                val o = arr.getJSONObject(i)
                // A blank name, or the text "null" that optString returns for a JSON null, falls
                // back to a generic label: kind "swap" gets the swap-service text and any other
                // kind gets the exchange text. If an address appears twice, the last entry wins.
                o.getString("address") to o.optString("name").ifBlank { null }
                    ?.takeIf { it != "null" }
                    .let { it ?: if (o.optString("kind") == "swap") tr(R.string.chain_a_swap_service) else tr(R.string.chain_an_exchange) }
            }
        } catch (e: Exception) { emptyMap() }
    }

    /**
     * Saves the choice before reconnecting, so the next start resumes on this network.
     */
    fun choose(ctx: Context, n: Network) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("network", n.name).apply()
        network = n
        connect()
    }

    /**
     * Blocking, so it must be called off the main thread. It throws when the network has no faucet
     * URL or the status is outside 200..299. Otherwise it returns the reply's "amount" field, or 0
     * when that field is absent.
     */
    fun faucet(address: String): Int {
        val url = network.faucetUrl ?: error(tr(R.string.chain_no_faucet_on_x, network.label))
        val conn = (URL(Hosts.url(url)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use {
                it.write(
                    JSONObject()
                        .put("destination", address)
                        .put("userAgent", "xts-wallet-dev")
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }
            if (conn.responseCode !in 200..299)
                throw Exception(tr(R.string.chain_the_faucet_answered_x, conn.responseCode))
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            return JSONObject(body).optInt("amount", 0)
        } finally { conn.disconnect() }
    }
}

@Composable
fun BalanceLine(address: String) {
    val generation = Chain.generation
    // Resets to Loading whenever address or generation changes, so a balance read from the
    // previous node is never shown.
    var load by remember(address, generation) { mutableStateOf<Load>(Load.Loading) }
    LaunchedEffect(address, generation) { load = readAccount(address) }
    val (label, color) = when (val current = load) {
        // A failure always shows "offline"; the message carried by Failed is not displayed here.
        Load.Loading -> "…" to muted
        is Load.Failed -> "offline" to bad
        is Load.Ready -> when (val state = current.state) {
            is AccountState.NotActivated ->
                tr(R.string.chain_not_activated) to muted
            is AccountState.Active ->
                "${Accounts.formatXrp(state.balanceDrops)} XRP" to textC
        }
    }
    Text(label, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/** Shown only off mainnet. */
@Composable
fun NetworkBadge() {
    // Returning early emits nothing, so the badge takes no space on non-test networks.
    if (!Chain.network.isTest) return
    Text(
        tr(R.string.chain_x_test_network_no_real_value,
            Chain.network.label.uppercase()),
        modifier = Modifier
            .background(warn, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = bg,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Reads the account off the main thread; node failures become [Load.Failed]. */
suspend fun readAccount(address: String): Load = try {
    // Only NodeOffline and NodeError are caught below; any other exception reaches the caller.
    val state = withContext(Dispatchers.IO) { Chain.reader!!.read(address) }
    Load.Ready(state)
} catch (offline: NodeOffline) {
    // trim removes surrounding whitespace from the formatted text, such as the space left when the
    // offline message is empty.
    Load.Failed(
        tr(R.string.chain_can_t_reach_the_x_node, Chain.network.label,
            offline.message ?: "").trim(),
    )
} catch (e: NodeError) {
    Load.Failed(
        tr(R.string.chain_the_x_node_answered_x, Chain.network.label, e.message),
    )
}
