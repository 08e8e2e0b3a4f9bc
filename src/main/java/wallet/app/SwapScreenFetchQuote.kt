/*
 * Fetches a one-unit swap rate between two assets from an HTTPS quote service, or null when none
 * is usable.
 */
package wallet.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun swapScreenFetchQuote(from: SwapAsset, to: SwapAsset) =
    fetchQuote(from, to)

/** The token-services DEX quote: how much of [to] one [from] buys, or null when there is none. */
internal suspend fun fetchQuote(from: SwapAsset, to: SwapAsset): Double? = withContext(Dispatchers.IO) {
    // A null issuer is sent as an empty value, and amount 1 with zero slippage makes the rate a
    // per-unit figure.
    val u = "https://xrpltokenservices.com/dex-activity/api/quote?from_currency=${from.code}&from_issuer=${from.issuer ?: ""}" +
        "&to_currency=${to.code}&to_issuer=${to.issuer ?: ""}&amount=1&slippage=0"
    val c = (URL(Hosts.url(u)).openConnection() as HttpURLConnection).apply { connectTimeout = 10_000; readTimeout = 25_000 }
    try {
        // A non-200 answer gives null, and so does a missing, zero or negative rate.
        if (c.responseCode != 200) null
        else JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).readText()).optDouble("rate", Double.NaN)
            .takeIf { !it.isNaN() && it > 0 }
    } finally {
        // This runs even when reading the response throws.
        c.disconnect()
    }
}
