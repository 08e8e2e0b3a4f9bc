/*
 * Shows what one wallet, or every wallet in the vault, is worth on mainnet by fetching a portfolio
 * report over HTTP and adding the XRP held in escrows, which it sums from the ledger. WorthScreen
 * keeps all the state. A LaunchedEffect keyed on the account choice and a retry counter clears
 * that state, may ask the server to refresh, then polls until the report is ready. The page then
 * shows an error, a slow notice, a spinner or WorthView. WorthView only reads the reply, using
 * defaults for missing fields. get and post make blocking HttpURLConnection calls on the IO
 * dispatcher and always disconnect.
 */
package wallet.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import xts.node.Network
import xts.tx.Escrows
import xts.vault.Vault

/**
 * The account worth screen: the portfolio report for this wallet or all wallets,
 * plus what the accounts hold in escrows, read from the ledger.
 */
@Composable
fun WorthScreen(vault: Vault, walletId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val wallets = remember { vault.wallets() }
    // When no wallet matches walletId the composable returns at once and draws nothing, not even
    // the page with its back action.
    val wallet = wallets.firstOrNull { it.id == walletId } ?: return
    var allAccounts by remember { mutableStateOf(false) }
    // Bumped by the retry and refresh buttons; as an effect key each increment restarts the load,
    // and any value above zero also sends the refresh POST.
    var round by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var slow by remember { mutableStateOf(false) }
    // Escrow total in drops; null while not yet summed or when summing failed, and then shown as
    // zero.
    var locked by remember { mutableStateOf<Long?>(null) }
    // distinct() stops a shared address from being counted twice: three wallets with two distinct
    // addresses give a two-item list.
    val addresses = if (allAccounts) wallets.map { it.address }.distinct() else listOf(wallet.address)
    val joined = addresses.joinToString(",")
    // Encoded once (the comma becomes %2C) and reused in the refresh, poll and website URLs.
    val encoded = URLEncoder.encode(joined, "UTF-8")

    // Changing either key cancels the running effect before a new one starts, so a stale poll
    // cannot write results after the user switches scope.
    LaunchedEffect(allAccounts, round) {
        // Clearing first makes the page fall back to the working state instead of showing the
        // previous report.
        result = null
        problem = null
        slow = false
        locked = null
        if (Chain.network != Network.MAINNET) return@LaunchedEffect
        // A retry or refresh asks the server to rebuild the portfolio first.
        if (round > 0) runCatching { post("https://worth.example/dex-activity/api/portfolio/refresh?address=$encoded") }
        var tries = 0
        // Polls until the report is ready: up to 30 tries, 3 s apart.
        while (tries < 30) {
            val reply = try {
                get("https://worth.example/dex-activity/api/portfolio?address=$encoded")
            } catch (e: Exception) { problem = tr(R.string.worth_couldn_t_x, e.message ?: e.javaClass.simpleName); return@LaunchedEffect }
            // Null means a non-200 answer, reported with the host name in place of an error text.
            if (reply == null) { problem = tr(R.string.worth_couldn_t_x, "worth.example"); return@LaunchedEffect }
            if (reply.optBoolean("ready")) {
                // What these accounts' escrows hold, summed from the ledger.
                locked = runCatching {
                    withContext(Dispatchers.IO) {
                        addresses.sumOf { Escrows.lockedDrops(Chain.node!!, it) }
                    }
                }.getOrNull()
                result = reply
                break
            }
            // Counts only not-ready replies, so thirty of them wait at least 90 s plus request
            // time.
            delay(3000); tries++
        }
        // Reached without a result only after every try came back not ready.
        if (result == null) slow = true
    }

    Page(tr(R.string.worth_account_worth), onBack, subtitle = if (allAccounts) null else wallet.name) {
        if (Chain.network != Network.MAINNET) { Body(tr(R.string.worth_mainnet_only), muted, size = 14); return@Page }
        if (wallets.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip((if (!allAccounts) "\u2713 " else "") + tr(R.string.worth_this_wallet)) { allAccounts = false }
            Chip((if (allAccounts) "\u2713 " else "") + tr(R.string.worth_all_my_wallets)) { allAccounts = true }
        }
        when {
            // Branch order matters: an error wins over the slow notice, which wins over the
            // spinner.
            problem != null -> { Problem(problem!!); Secondary(tr(R.string.home_try_again)) { round++ } }
            result == null && slow -> {
                Body(tr(R.string.worth_taking_long), muted, size = 14)
                Secondary(tr(R.string.home_try_again)) { round++ }
            }
            result == null -> Working(tr(R.string.worth_working_it_out))
            else -> WorthView(result!!, (locked ?: 0L) / 1e6)
        }
        if (result != null) Secondary(tr(R.string.label_refresh)) { round++ }
        Secondary(tr(R.string.worth_open_on_site), color = link) {
            openUrl(context, "https://worth.example/dex-activity/portfolio?address=$encoded")
        }
    }
}

@Composable
private fun WorthView(r: JSONObject, escrowXrp: Double) {
    val t = r.optJSONObject("totals") ?: JSONObject()
    val xrp = r.optJSONObject("xrp") ?: JSONObject()
    // The reported total plus what was found locked in escrows.
    val total = t.optDouble("value_xrp_incl_reserve", 0.0) + escrowXrp
    val reserved = xrp.optDouble("reserved", 0.0)
    // When this is null the headline falls back to the XRP amount and the approximate line below
    // is skipped.
    val fiat = Fiat.of(total)
    fun row(label: String, x: Double) =
        Detail(label, tr(R.string.send_x_xrp, TokenValues.xrp(x)), Fiat.of(x))

    SectionTitle(tr(R.string.worth_total))
    Text(
        fiat ?: tr(R.string.send_x_xrp, TokenValues.xrp(total)),
        color = textC, fontSize = 34.sp, fontWeight = FontWeight.Bold
    )
    if (fiat != null) Body("\u2248 ${tr(R.string.send_x_xrp, TokenValues.xrp(total))}", soft, size = 14)
    if (reserved > 0) Body(tr(R.string.worth_reserve_note, TokenValues.xrp(reserved)), muted, size = 13)
    Details(
        listOf(
            row(tr(R.string.worth_xrp_spendable), xrp.optDouble("spendable", 0.0)),
            row(tr(R.string.worth_xrp_reserved), reserved),
            row(tr(R.string.worth_in_tokens, t.optInt("token_count", 0)), t.optDouble("tokens_xrp", 0.0)),
            row(tr(R.string.worth_in_pools, t.optInt("lp_count", 0)), t.optDouble("lp_xrp", 0.0))
        ) + listOfNotNull(if (escrowXrp > 0) row(tr(R.string.worth_xrp_in_escrows), escrowXrp) else null)
    )
    t.optInt("unpriced_count", 0).let { if (it > 0) Notice(trp(R.plurals.p_unpriced, it, it), Tone.WARN) }
    t.optInt("lp_missing", 0).let { if (it > 0) Notice(trp(R.plurals.p_lp_missing, it, it), Tone.WARN) }

    r.optJSONArray("tokens")?.let { tokens ->
        val rows = buildList {
            for (i in 0 until tokens.length()) {
                val tk = tokens.getJSONObject(i)
                // NaN marks a missing value so it can be shown as a dash rather than zero.
                val v = tk.optDouble("value_xrp", Double.NaN)
                // Tokens with zero or negative balance are left out; for the rest, frozen takes
                // precedence over value.
                if (tk.optDouble("balance", 0.0) <= 0) continue
                val sym = tk.optString("symbol").ifEmpty { tk.optString("currency") }
                add(Detail(sym, when {
                    tk.optBoolean("frozen") -> tr(R.string.worth_frozen)
                    v.isNaN() -> "\u2013"
                    else -> tr(R.string.send_x_xrp, TokenValues.xrp(v))
                }, "${TokenValues.xrp(tk.optDouble("balance", 0.0))} $sym"))
            }
        }
        if (rows.isNotEmpty()) {
            SectionTitle(tr(R.string.label_tokens))
            // At most twelve rows are listed: fifteen tokens show twelve plus a note saying 3
            // more.
            Details(rows.take(12))
            if (rows.size > 12) Body(tr(R.string.worth_more, rows.size - 12), muted, size = 13)
        }
    }

    r.optJSONArray("lp")?.let { pools ->
        val rows = buildList {
            for (i in 0 until pools.length()) {
                val lp = pools.getJSONObject(i)
                val v = lp.optDouble("value_xrp", Double.NaN)
                add(Detail(
                    "${lp.optString("sym1")} / ${lp.optString("sym2")}",
                    if (v.isNaN()) "\u2013" else tr(R.string.send_x_xrp, TokenValues.xrp(v)),
                    if (v.isNaN()) null else Fiat.of(v)))
            }
        }
        if (rows.isNotEmpty()) {
            SectionTitle(tr(R.string.worth_pools))
            Details(rows.take(12))
            if (rows.size > 12) Body(tr(R.string.worth_more, rows.size - 12), muted, size = 13)
        }
    }

    // built_at is read as seconds since the epoch and multiplied to milliseconds; zero or missing
    // drops the time phrase.
    val built = r.optDouble("built_at", 0.0).takeIf { it > 0 }?.let {
        DateFormat.getTimeInstance(DateFormat.SHORT, Tr.res.configuration.locales[0])
            .format(Date((it * 1000).toLong()))
    }
    Body(
        tr(R.string.worth_note) +
                (built?.let { " " + tr(R.string.worth_worked_out_at, it) }.orEmpty()),
        muted, size = 12)
}

/** Fetches a JSON object, or null when the answer isn't HTTP 200. */
private suspend fun get(url: String): JSONObject? = withContext(Dispatchers.IO) {
    // 10 s to connect and 30 s to read, so one slow poll can hold the loop for up to 40 s.
    val c = (URL(Hosts.url(url)).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000; readTimeout = 30_000
    }
    try {
        // Reading responseCode sends the request; a non-JSON body throws here and reaches the
        // caller's catch.
        if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().readText()) else null
    } finally { c.disconnect() }
}

/**
 * The response code is returned but the caller discards it; errors propagate into the caller's
 * runCatching.
 */
private suspend fun post(url: String) = withContext(Dispatchers.IO) {
    (URL(Hosts.url(url)).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 15_000
    }.let { try { it.responseCode } finally { it.disconnect() } }
}
