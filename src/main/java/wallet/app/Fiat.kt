package wallet.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fiat display for the app: converts XRP amounts to the working currency
 *  using cached exchange rates, fetched from fx.json.
 *
 *  The working currency defaults to the phone's currency and is
 *  user-changeable in Settings. */
object Fiat {
    // The currencies a rate is kept for.
    val CODES = listOf("USD", "AUD", "EUR", "GBP", "JPY", "CAD", "CHF", "KRW")

    private lateinit var app: Context
    private var rates by mutableStateOf(mapOf("USD" to 1.0))
    var chosenState by mutableStateOf("")   // "" = phone locale
        private set
    private var readAt = 0L
    private val prefs: SharedPreferences get() = app.getSharedPreferences("xts-ui", 0)

    /** Loads the saved choice and the cached rates. Both are Compose state,
     *  so every fiat line recomposes when they change. */
    fun init(context: android.content.Context) {
        app = context.applicationContext
        chosenState = prefs.getString("fiat", "") ?: ""
        prefs.getString("fxRates", null)?.let { cached ->
            runCatching { rates = parse(JSONObject(cached)) }
            readAt = prefs.getLong("fxAt", 0L)
        }
    }

    val chosen get() = chosenState

    /** The OS's display name for an ISO currency code, in the app's locale. */
    fun name(code: String) =
        Currency.getInstance(code).getDisplayName(Tr.res.configuration.locales[0])

    /** The working currency: the user's choice, or the phone's currency when
     *  none is set; USD when there is no rate for it. */
    fun code(): String {
        val c = chosenState.ifEmpty { phoneCode() }
        return if (c in rates) c else "USD"
    }

    fun setChosen(v: String) {
        chosenState = v
        prefs.edit().putString("fiat", v).apply()
    }

    fun phoneCode(): String {
        // Locales with no currency throw here, and they fall back to USD.
        val phone = runCatching { Currency.getInstance(Locale.getDefault()).currencyCode }.getOrNull()
        return phone?.takeIf { it in CODES } ?: "USD"
    }

    private fun parse(obj: JSONObject): Map<String, Double> {
        val r = obj.getJSONObject("rates")
        val m = mutableMapOf("USD" to 1.0)
        for (c in CODES) {
            val rate = r.optDouble(c, Double.NaN)
            // Missing, NaN, zero and negative rates are dropped, so code() falls back to USD for
            // those currencies.
            if (!rate.isNaN() && rate > 0) m[c] = rate
        }
        return m
    }

    /** Skips while the cached rates are under 6h old. A network failure
     *  simply leaves the cached rates in place. */
    suspend fun refresh() {
        // Skips only while the cache is under 6 h (21,600,000 ms) old and holds a non-USD rate.
        // With just the USD default, for example after a cache that failed to parse, it fetches
        // whatever readAt says.
        if (System.currentTimeMillis() - readAt < 6 * 3600_000L && rates.size > 1) return
        val json = try {
            withContext(Dispatchers.IO) {
                val conn = URL(Hosts.url("https://fx.example/data/fx.json")).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000; conn.readTimeout = 15_000
                try {
                    if (conn.responseCode == 200) {
                        JSONObject(conn.inputStream.bufferedReader().readText())
                    } else null
                } finally { conn.disconnect() }
            }
        } catch (_: Exception) { return }
        // A reply without a "rates" object leaves readAt unchanged, so the next call tries again.
        val fxRates = json?.optJSONObject("rates") ?: return
        try {
            rates = parse(json)
            readAt = System.currentTimeMillis()
            // Only the "rates" object is saved, wrapped so that parse() in init reads it back in
            // the same shape.
            prefs.edit().putString("fxRates", JSONObject().put("rates", fxRates).toString())
                .putLong("fxAt", readAt).apply()
        } catch (_: Exception) {}
    }

    fun format(v: Double, code: String): String {
        val f = NumberFormat.getCurrencyInstance(Tr.res.configuration.locales[0])
        val currency = Currency.getInstance(code)
        f.currency = currency
        // Amounts of 1000 or more drop the fractions, so 1234.56 AUD shows as about A$1,235.
        // coerceAtLeast guards against the -1 that pseudo-currencies report.
        val digits = if (v >= 1000) 0 else currency.defaultFractionDigits.coerceAtLeast(0)
        f.minimumFractionDigits = digits
        f.maximumFractionDigits = digits
        return f.format(v)
    }

    /** "A$1,234.56" for an XRP amount at the current price, or null when the
     *  price is unknown or the working currency has no rate. */
    fun of(xrp: Double, usdPerXrp: Double? = TokenValues.usdPerXrp): String? {
        if (usdPerXrp == null) return null
        val c = code()
        // Example: 10 XRP at 0.5 USD is 5 USD, and at an AUD rate of 1.5 that is 7.5 AUD.
        val usd = xrp * usdPerXrp
        val rate = rates[c] ?: return null
        return format(usd * rate, c)
    }
}
