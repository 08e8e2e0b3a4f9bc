package wallet.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.node.Network

/** Estimated XRP value of each token position (from xrpltokenservices). Keyed currency|issuer. */
object TokenValues {
    /** Estimated XRP value keyed by wallet address then currency|issuer. */
    val byAddress = mutableStateMapOf<String, Map<String, Double>>()

    /** Current XRP → USD rate (from the token-services DEX quote). */
    var usdPerXrp: Double? = null
        private set

    private fun get(u: String): org.json.JSONObject? {
        // Bounded timeouts so a stalled service can't hold an IO thread indefinitely.
        val c = (java.net.URL(Hosts.url(u)).openConnection() as java.net.HttpURLConnection).apply { connectTimeout = 10_000; readTimeout = 25_000 }
        return try {
            // Any non-200 status yields null; the connection is always disconnected, even on
            // error.
            if (c.responseCode != 200) null
            else java.io.BufferedReader(java.io.InputStreamReader(c.inputStream, Charsets.UTF_8)).readText().let { org.json.JSONObject(it) }
        } finally { c.disconnect() }
    }

    /**
     * Example: key("USD", "rAbc") gives "USD|rAbc".
     */
    fun key(code: String, issuer: String) = "$code|$issuer"

    fun of(address: String, code: String, issuer: String): Double? = byAddress[address]?.get(key(code, issuer))

    private val readAt = HashMap<String, Long>()
    private var usdAt = 0L

    /** Read the per-token XRP values for a wallet's lines (mainnet, throttled). */
    suspend fun refresh(address: String, force: Boolean = false) {
        if (Chain.network != Network.MAINNET) return
        // Seed from the cache before any network read so values show immediately.
        if (byAddress[address] == null) AccountCache.values(address)?.let { byAddress[address] = it }
        if (usdPerXrp == null) usdPerXrp = AccountCache.usdPerXrp
        val now = System.currentTimeMillis()
        // At most one read per address every 3 minutes unless forced.
        if (!force && now - (readAt[address] ?: 0L) < 180_000L) return
        // Stamped before the request so overlapping calls skip it; only an exception clears the
        // stamp.
        readAt[address] = now
        try {
            val map = withContext(Dispatchers.IO) {
                val o = get("https://xrpltokenservices.com/explorer/api/$address/lines") ?: return@withContext null
                val lines = o.optJSONArray("lines") ?: return@withContext null
                buildMap<String, Double> {
                    for (i in 0 until lines.length()) {
                        val line = lines.getJSONObject(i)
                        val v = line.optDouble("est_xrp_value", Double.NaN)
                        // Missing, zero or negative estimates are left out, so total() sums only
                        // positive values.
                        if (!v.isNaN() && v > 0) put(key(line.optString("currency"), line.optString("issuer")), v)
                    }
                }
            }
            // A null result keeps the previous values and the throttle stamp.
            if (map != null) {
                byAddress[address] = map
                AccountCache.putValues(address, map)
            }
        } catch (e: Exception) {
            readAt.remove(address)   // allow a retry on the next refresh
        }
        Fiat.refresh()
        // Refresh the XRP→USD rate at most every 5 min.
        if (now - usdAt > 300_000) try {
            val r = withContext(Dispatchers.IO) {
                val o = get("https://xrpltokenservices.com/dex-activity/api/quote?from_currency=XRP&from_issuer=&to_currency=524C555344000000000000000000000000000000&to_issuer=rMxCKbEDwqr76QuheSUMdEGf4B9xJ8m5De&amount=1&slippage=0")
                o?.optDouble("rate", Double.NaN)?.takeIf { !it.isNaN() && it > 0 }
            }
            // An absent or invalid rate keeps the last known one.
            usdPerXrp = r ?: usdPerXrp
            usdPerXrp?.let { AccountCache.usdPerXrp = it }
            usdAt = now
        } catch (e: Exception) {
            // keep the previous rate on failure
        }
    }

    /** Total estimated XRP value for a wallet's tokens (null if unknown). */
    fun total(address: String): Double? = byAddress[address]?.values?.sum()

    fun xrp(v: Double): String = when {
        // Example: 12345.678 gives "12,345.7" and 0.0000001 trims to "0".
        v >= 1000 -> "%,.1f".format(v)
        v >= 1 -> "%,.2f".format(v)
        v >= 0.01 -> "%.4f".format(v)
        else -> "%.6f".format(v).trimEnd('0').trimEnd('.', ',').ifEmpty { "0" }
    }
}
