/*
 * Renders the pools screen for one wallet in three tabs: the LP positions it holds, a searchable
 * list of indexed pools fetched over HTTP, and a finder that asks the node for the AMM of two held
 * assets. PoolsScreen keeps its state in remembered Compose state. One effect rereads the account
 * each time Chain.generation changes, and another loads the pool list the first time the popular
 * tab shows. The finder runs launchFind on Chain.work, whose callbacks clear `finding` and then
 * either open the AMM account or record why none was found. fetchPools turns the indexer JSON into
 * ListedPool entries, and the small helpers at the end convert and format values for display.
 */
package wallet.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import xts.node.AccountState
import xts.node.LpPair
import xts.node.Network
import xts.node.NodeError
import xts.node.PoolAsset
import xts.node.Token
import xts.vault.Vault

/**
 * A searchable pick over the held assets. Typing opens the menu; the
 * balance of the picked asset is shown under the field.
 */
@Composable
private fun AssetDropdown(
    label: String,
    options: List<Pair<PoolAsset, BigDecimal>>,
    asset: PoolAsset?,
    onSelect: (PoolAsset) -> Unit,
) {
    // Keyed on `asset`, so each new pick resets the field text to that asset's name. Between picks
    // the typed text survives recomposition.
    var query by remember(asset) { mutableStateOf(asset?.name.orEmpty()) }
    var expanded by remember { mutableStateOf(false) }

    // Trimmed and lowercased, so " Usd " and "usd" filter the same way.
    val q = query.trim().lowercase()
    // While the field still shows the picked asset, every option is offered.
    val filtered = options.filter {
        // Otherwise this is a case-insensitive substring match on the name, so "us" keeps "USD".
        q.isEmpty() ||
            asset?.name?.lowercase() == q ||
            it.first.name.lowercase().contains(q)
    }

    // Focusing the field opens the menu before anything is typed, so the full list can be browsed.
    Box(Modifier.onFocusChanged { if (it.isFocused) expanded = true }) {
        // Input is capped at 30 characters, and every edit reopens the menu in case it was
        // dismissed.
        PlainField(
            label,
            query,
            onChange = {
                query = it.take(30)
                expanded = true
            },
        )
        // A non-focusable popup leaves keyboard focus in the field, so the user can keep typing
        // while the menu is open.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            properties = PopupProperties(focusable = false),
            containerColor = panel,
        ) {
            // When nothing matches, a single item echoes the query back, and tapping it only
            // closes the menu.
            if (filtered.isEmpty()) {
                DropdownMenuItem(
                    text = { Text(tr(R.string.pools_no_token_matches_x, query), color = muted) },
                    onClick = { expanded = false },
                )
            }
            // Tapping an option reports it and writes its name into the field. The field then
            // equals the picked name, so the filter offers every option again on the next open.
            filtered.forEach { (asset, balance) ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(asset.name, Modifier.weight(1f), color = textC, fontSize = 15.sp)
                            // Balances go through plainAmount, so they show at most ten
                            // significant digits and no trailing zeros.
                            Text(plainAmount(balance), color = soft, fontSize = 13.sp)
                        }
                    },
                    onClick = {
                        onSelect(asset)
                        query = asset.name
                        expanded = false
                    },
                    leadingIcon = { AssetIcon(asset.code, asset.issuer, asset.name, 26) },
                )
            }
        }
    }
    // The balance line appears only when the picked asset is found among `options`, matched by
    // PoolAsset equality.
    if (asset != null) {
        val held = options.firstOrNull { it.first == asset }
        if (held != null) {
            Body(tr(R.string.pools_balance_x_x, plainAmount(held.second), asset.name), muted, 12)
        }
    }
}

/**
 * One pool line: the pair's badge, its names, an optional trust label and
 * a stats line. The action is the caller's `onClick`.
 */
@Composable
private fun PoolRow(
    pair: LpPair,
    left: String,
    right: String,
    stats: String,
    trust: String? = null,
    trustColor: Color? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // TokenBadge takes a Token, so the pair is wrapped in one to draw the LP badge at size 38.
        TokenBadge(Token("03", "LP", "", "0", "0", pair), 38)
        Column(Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "$left / $right",
                    color = textC,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // The trust label is drawn only when given, and it falls back to the muted colour
                // when no colour is supplied.
                trust?.let {
                    Text(it, color = trustColor ?: muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(stats, color = muted, fontSize = 12.sp, maxLines = 1)
        }
        Glyph(Ico.next, muted, 18.dp)
    }
}

@Composable
fun PoolsScreen(
    vault: Vault,
    id: String,
    onBack: () -> Unit,
    onPoolStart: ((PoolAsset, PoolAsset) -> Unit)? = null,
    onOpen: (String) -> Unit,
) {
    // The wallet is looked up once and kept for as long as this screen stays composed.
    val wallet = remember { vault.wallet(id) }
    // Null means the account has not been read yet, which keeps "still reading" apart from "holds
    // nothing".
    var held by remember { mutableStateOf<List<Token>?>(null) }
    var xrpAvailable by remember { mutableStateOf<BigDecimal?>(null) }
    var view by remember { mutableStateOf(0) } // 0 yours · 1 popular · 2 find
    // Null until the first successful fetch. After that it is kept, and the effect below never
    // fetches again.
    var listed by remember { mutableStateOf<List<ListedPool>?>(null) }
    var listProblem by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }
    var pickA by remember { mutableStateOf<PoolAsset?>(null) }
    var pickB by remember { mutableStateOf<PoolAsset?>(null) }
    var finding by remember { mutableStateOf(false) }
    var findProblem by remember { mutableStateOf<String?>(null) }
    // Set only when the node reports that the chosen pair has no pool. While set, the find tab
    // offers to start a pool instead of the find button.
    var unpooled by remember { mutableStateOf<Pair<PoolAsset, PoolAsset>?>(null) }

    // A change of Chain.generation restarts this effect and cancels any read still running.
    LaunchedEffect(Chain.generation) {
        try {
            val s = withContext(Dispatchers.IO) { readPoolAccount(wallet) }
            // Captured before `held` is assigned, so the jump to the popular tab happens on the
            // first read only and never overrides a tab the user picked later.
            val firstRead = held == null
            // Any state other than Active counts as holding no tokens.
            held = (s as? AccountState.Active)?.tokens ?: emptyList()
            // Drops become XRP by moving the point six places left, e.g. 25000000 drops gives 25.
            xrpAvailable =
                (s as? AccountState.Active)?.let { BigDecimal(it.availableDrops).movePointLeft(6) }
            // No LP tokens held: open on the popular list instead of an empty tab.
            if (firstRead && held!!.none { it.isLp }) view = 1
            // A later successful read clears an earlier error.
            problem = null
        } catch (e: Exception) {
            problem = tr(R.string.createpool_can_t_read_x_right_now, wallet.name, e.message)
        }
    }
    // The pool list is fetched when the popular tab is first opened.
    LaunchedEffect(view) {
        if (view != 1) return@LaunchedEffect
        // Once loaded, the list is reused when switching tabs.
        if (listed != null) return@LaunchedEffect
        try {
            listed = withContext(Dispatchers.IO) { fetchPools() }
            listProblem = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            listProblem = tr(R.string.pools_can_t_get_the_pool_list)
        }
    }

    Page(tr(R.string.label_pools), onBack, subtitle = wallet.name) {
        NetworkBadge()
        // On any network other than mainnet, only the notice is shown.
        if (Chain.network != Network.MAINNET) {
            Notice(tr(R.string.createpool_pools_work_on_mainnet_only_here))
            return@Page
        }
        Problem(problem)

        val tabs = listOf(
            tr(R.string.label_yours),
            tr(R.string.label_popular),
            tr(R.string.label_find),
        )
        // Changing `view` here also restarts the effect that loads the pool list.
        Segmented(tabs, view) { view = it }

        when (view) {
            0 -> {
                // Keeps LP tokens that carry pair info. The result is null while the account has
                // not been read.
                val lps = held?.filter { it.isLp && it.lp != null }
                if (lps == null) {
                    Busy(tr(R.string.createpool_reading_x, wallet.name))
                    return@Page
                }
                if (lps.isEmpty()) {
                    Notice(tr(R.string.pools_x_isn_t_in_any_pools, wallet.name))
                    return@Page
                }
                // Each row passes the LP token's issuer to onOpen.
                Rows(lps.size) { i ->
                    val token = lps[i]
                    PoolRow(
                        token.lp!!,
                        token.lp!!.a.name,
                        token.lp!!.b.name,
                        tr(R.string.liquidity_x_lp_tokens, token.balance),
                    ) { onOpen(token.issuer) }
                }
            }
            1 -> {
                Problem(listProblem)
                val pools = listed
                if (pools == null) {
                    // The spinner shows only while no error is set. After a failure, only the
                    // Problem line remains.
                    if (listProblem == null) Busy(tr(R.string.pools_getting_the_pool_list))
                    return@Page
                }
                PlainField(tr(R.string.label_search), search, onChange = { search = it.take(30) })
                val q = search.trim().lowercase()
                // Matches on either side's name and is capped at 60 rows. Because the list is
                // already sorted, these are the 60 largest matching pools by value locked.
                val matches = pools.filter {
                    q.isEmpty() || it.nameA.lowercase().contains(q) || it.nameB.lowercase().contains(q)
                }.take(60)
                if (matches.isEmpty()) {
                    Body(tr(R.string.pools_no_pool_matches_x_try_find, search), muted, 13)
                    return@Page
                }
                Rows(matches.size) { i ->
                    val pool = matches[i]
                    // With a known fee, it is shown to two decimals (0.3 becomes "0.30"). Without
                    // one, the shorter stats string is used.
                    val stats = pool.feePct?.let {
                        tr(
                            R.string.pools_value_x_xrp_24h_x_xrp_fee_x,
                            xrpShort(pool.tvlXrp),
                            xrpShort(pool.vol24Xrp),
                            "%.2f".format(it.toDouble()),
                        )
                    } ?: tr(R.string.pools_value_x_xrp_24h_x_xrp, xrpShort(pool.tvlXrp), xrpShort(pool.vol24Xrp))
                    PoolRow(
                        LpPair(pool.a, pool.b),
                        pool.nameA,
                        pool.nameB,
                        stats,
                        pool.trust,
                        pool.trustColor,
                    ) { onOpen(pool.amm) }
                }
                Body(tr(R.string.pools_from_xrpltokenservices_com_s_pool_list), muted, 12)
            }
            else -> {
                val tokens = held
                if (tokens == null) {
                    Busy(tr(R.string.createpool_reading_x, wallet.name))
                    return@Page
                }
                // XRP is offered only when its available balance is above zero.
                val xrp = xrpAvailable?.takeIf { it.signum() > 0 }?.let { PoolAsset("XRP", null) to it }
                // LP tokens are left out, and so are balances that fail to parse or are not
                // positive.
                val options = listOfNotNull(xrp) + tokens.filter { !it.isLp }.mapNotNull { token ->
                    token.balance.toBigDecimalOrNull()
                        ?.takeIf { it.signum() > 0 }
                        ?.let { PoolAsset(token.code, token.issuer) to it }
                }
                // A pair needs two distinct assets, so fewer options cannot form one.
                if (options.size < 2) {
                    Notice(tr(R.string.pools_x_needs_at_least_two_tokens, wallet.name))
                    return@Page
                }
                Body(tr(R.string.pools_pick_two_tokens_x_holds_xts, wallet.name), muted, 13)
                AssetDropdown(tr(R.string.pools_first_token), options, pickA) {
                    pickA = it
                    findProblem = null
                    unpooled = null
                }
                // The second menu hides the first pick. Each pick clears the previous find error
                // and no-pool state, so the button comes back.
                AssetDropdown(tr(R.string.pools_second_token), options.filter { it.first != pickA }, pickB) {
                    pickB = it
                    findProblem = null
                    unpooled = null
                }
                Problem(findProblem)
                val missing = unpooled
                // While a no-pool result stands, the find button stays hidden until either pick
                // changes.
                if (missing != null) {
                    // No pool for this pair: offer to start one.
                    val a = missing.first
                    val b = missing.second
                    if (onPoolStart != null) {
                        Primary(tr(R.string.pools_start_a_pool_for_x_x, a.name, b.name)) { onPoolStart(a, b) }
                    }
                    return@Page
                }
                if (finding) {
                    Busy(tr(R.string.pools_looking_for_the_pool))
                } else {
                    // Enabled only with two distinct picks. pickA can still be changed to equal
                    // pickB after pickB was chosen, so the check is still needed.
                    Primary(
                        tr(R.string.pools_find_the_pool),
                        pickA != null && pickB != null && pickA != pickB,
                    ) {
                        finding = true
                        // The pair is copied before launching, so later picks do not change which
                        // pair ends up in `unpooled`.
                        val a = pickA!!
                        val b = pickB!!
                        launchFind(
                            Chain.work,
                            a,
                            b,
                            { amm ->
                                finding = false
                                onOpen(amm)
                            },
                        ) { why, noPool ->
                            finding = false
                            findProblem = why
                            // Only a true no-pool answer from the node records the pair for the
                            // start-pool offer.
                            if (noPool) unpooled = Pair(a, b)
                        }
                    }
                }
            }
        }
    }
}

/** Looks up the AMM for a pair; `onNot` gets the reason and whether the pair simply has no pool. */
private fun launchFind(
    scope: CoroutineScope,
    a: PoolAsset,
    b: PoolAsset,
    onFound: (String) -> Unit,
    onNot: (String, Boolean) -> Unit,
): Job = scope.launch(Dispatchers.Main) {
    // Builds the ledger's currency object. The issuer is added only when present, so XRP carries a
    // currency alone.
    fun issue(asset: PoolAsset): JsonObject = JsonObject(
        buildMap<String, JsonElement> {
            put("currency", JsonPrimitive(asset.code))
            asset.issuer?.let { put("issuer", JsonPrimitive(it)) }
        },
    )

    try {
        val r = withContext(Dispatchers.IO) {
            // Asks the node for the AMM ledger entry keyed by both assets. The callbacks below run
            // on Main because the job was launched there.
            Chain.node!!.request(
                "ledger_entry",
                JsonObject(mapOf("amm" to JsonObject(mapOf("asset" to issue(a), "asset2" to issue(b))))),
            )
        }
        // The AMM account is read from node.Account. If it is absent, onNot is called with noPool
        // false.
        val amm = ((r["node"] as? JsonObject)?.get("Account") as? JsonPrimitive)?.content
        if (amm != null) {
            onFound(amm)
        } else {
            onNot(tr(R.string.pools_no_pool_found_for_x_and, a.name, b.name), false)
        }
    } catch (e: NodeError) {
        // Only the node's entryNotFound code counts as "this pair has no pool". Other node errors
        // show the node's message instead.
        if (e.code == "entryNotFound") {
            onNot(tr(R.string.pools_there_s_no_pool_for_x, a.name, b.name), true)
        } else {
            onNot(tr(R.string.history_the_node_answered_x, e.message), false)
        }
    } catch (e: Exception) {
        onNot(tr(R.string.pools_can_t_look_it_up_right, e.message), false)
    }
}

@Composable
private fun Rows(
    count: Int,
    row: @Composable (Int) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(16.dp)),
    ) {
        // Dividers go only between rows, never above the first row.
        for (i in 0 until count) {
            if (i > 0) Divider(color = line)
            row(i)
        }
    }
}

/** The indexed pools, largest value locked first. */
fun fetchPools(): List<ListedPool> {
    val url = URL(Hosts.url("https://pools.example/dex-activity/api/pools"))
    val conn = url.openConnection() as HttpURLConnection
    // The connect timeout is 10 s and the read timeout 25 s, and both block the calling thread,
    // which the caller runs on IO.
    conn.connectTimeout = 10000
    conn.readTimeout = 25000
    return try {
        // Any status other than 200 throws with the code as the message. The caller turns every
        // failure into one generic message.
        if (conn.responseCode != 200) error("${conn.responseCode}")
        val raw = conn.inputStream.bufferedReader().readText()
        val pools = JSONObject(raw).getJSONArray("pools")
        (0 until pools.length())
            .mapNotNull { i ->
                val o = pools.getJSONObject(i)
                // Entries whose account is missing or does not start with "r" are skipped.
                val amm = o.optString("amm_account").takeIf { it.startsWith("r") } ?: return@mapNotNull null
                val score = o.optJSONObject("score")
                ListedPool(
                    amm,
                    o.assetOf("cur1", "iss1"),
                    o.assetOf("cur2", "iss2"),
                    o.optString("name1").ifEmpty { o.optString("sym1") },
                    o.optString("name2").ifEmpty { o.optString("sym2") },
                    o.optDouble("tvl_xrp", 0.0),
                    o.optDouble("vol_24h_xrp", 0.0),
                    o.optDouble("fee_pct", Double.NaN).takeIf { !it.isNaN() },
                    score?.optString("label")?.takeIf { it.isNotEmpty() },
                    score?.optString("color")
                        ?.takeIf { it.startsWith("#") && it.length == 7 }
                        ?.let { Color(android.graphics.Color.parseColor(it)) },
                    o.optDouble("reserve1", 0.0),
                    o.optDouble("reserve2", 0.0),
                )
            }
            .sortedByDescending { it.tvlXrp }
    } finally {
        // The connection is released in `finally`, so it also closes when parsing or the status
        // check throws.
        conn.disconnect()
    }
}

private fun JSONObject.assetOf(codeKey: String, issuerKey: String): PoolAsset {
    val cur = optString(codeKey)
    // An XRP asset is built without an issuer, whatever the JSON holds.
    if (cur == "XRP") return PoolAsset("XRP", null)
    // An empty issuer string becomes null.
    val issuer = optString(issuerKey).takeIf { it.isNotEmpty() }
    return PoolAsset(cur, issuer)
}

private fun plainAmount(decimal: BigDecimal): String {
    // Keeps ten significant digits, rounding toward zero, e.g. 1234.56789012345 becomes
    // 1234.567890 and then 1234.56789 once zeros are stripped.
    val rounded = decimal.round(MathContext(10, RoundingMode.DOWN))
    // Zero is special-cased so that any zero value prints as "0".
    return (if (rounded.signum() == 0) BigDecimal.ZERO else rounded.stripTrailingZeros()).toPlainString()
}

/** 1234567 to 1.2M, 1234 to 1.2k; plain under a thousand. */
private fun xrpShort(d: Double): String = when {
    // Uses one decimal in the default locale, e.g. 2340000 gives "2.3M" and 5600 gives "5.6k".
    d >= 1e6 -> "%.1fM".format(d / 1e6)
    d >= 1e3 -> "%.1fk".format(d / 1e3)
    else -> "%.0f".format(d)
}
