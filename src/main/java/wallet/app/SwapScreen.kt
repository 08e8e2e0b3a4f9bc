/*
 * Builds a DEX swap screen. One effect loads held balances, pool-listed tokens and open orders
 * into state and restores the previous picks. A second effect, keyed on the two picks, fetches a
 * direct quote or falls back to a route estimate through the loaded pools. Each composition
 * derives the minimum to receive from amount, mode, price, quote and slippage. Review hands one or
 * two transaction builders to SignAndRun, and swapOutcome reads the ledger afterwards to report a
 * full, partial or empty fill. Cancelling an order, reviewing and showing a result each replace
 * the form, and Done bumps reload so everything is read again.
 */
package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import java.math.BigDecimal
import java.math.MathContext
import xts.node.AccountState
import xts.node.Export
import xts.node.PoolAsset
import xts.tx.Swap
import xts.vault.Vault

/**
 * Swap on the DEX: pick what to give and what to get, then either an immediate-or-cancel offer at
 * the quote less the slippage, or a limit order at a typed price with an expiry. Lists open orders
 * with a cancel each.
 */
@Composable
fun SwapScreen(
    vault: Vault, id: String, fromCode: String?, fromIssuer: String?, toCode: String?, toIssuer: String?,
    onBack: () -> Unit,
) {
    val w = remember(id) { vault.wallet(id) }
    var assets by remember { mutableStateOf<List<SwapAsset>?>(null) }
    var open by remember { mutableStateOf<List<Swap.Open>>(emptyList()) }
    var problem by remember { mutableStateOf<String?>(null) }
    var from by remember { mutableStateOf<SwapAsset?>(null) }
    var to by remember { mutableStateOf<SwapAsset?>(null) }
    var amount by remember { mutableStateOf("") }
    var limit by remember { mutableStateOf(0) }
    var price by remember { mutableStateOf("") }
    var lasts by remember { mutableStateOf(3) }
    var slippage by remember { mutableStateOf(1) }
    var rate by remember { mutableStateOf<Double?>(null) }
    var quoting by remember { mutableStateOf(false) }
    var review by remember { mutableStateOf(false) }
    var cancelling by remember { mutableStateOf<Swap.Open?>(null) }
    var result by remember { mutableStateOf<Pair<Tone, String>?>(null) }
    // Incrementing reload reruns the loading effect.
    var reload by remember { mutableStateOf(0) }
    var pools by remember { mutableStateOf<List<ListedPool>>(emptyList()) }
    // The pools a quote goes through when there is no direct one; 0 for a direct quote.
    var hops by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reruns when the chain generation changes or reload is bumped.
    LaunchedEffect(Chain.generation, reload) {
        try {
            // A non-Active or unreadable account gives s = null, which leaves an XRP row with 0
            // and no tokens.
            val s = withContext(Dispatchers.IO) { swapScreenReadAccount(w) } as? AccountState.Active
            // Drops are divided by 10^6, so 25_000_000 becomes 25. LP tokens are left out.
            val held = listOf(SwapAsset("XRP", null, "XRP", BigDecimal(s?.availableDrops ?: 0).movePointLeft(6))) +
                s?.tokens.orEmpty().filter { !it.isLp }.map { SwapAsset(it.code, it.issuer, it.name, BigDecimal(it.balance)) }
            // Pool-listed tokens not held yet; the list is optional.
            pools = try { withContext(Dispatchers.IO) { swapScreenFetchPools() } } catch (e: Exception) { emptyList() }
            // Each pool lists both its sides. XRP (no issuer) and held tokens are dropped, and
            // distinctBy keeps the first name seen for each asset.
            val listed = pools.flatMap { listOf(it.a to it.nameA, it.b to it.nameB) }
                .filter { (a, _) -> a.issuer != null && held.none { h -> h.same(a.code, a.issuer) } }
                .distinctBy { it.first }.map { (a, n) -> SwapAsset(a.code, a.issuer, n, BigDecimal.ZERO, held = false) }
            val all = held + listed
            assets = all
            // Read again after a swap: each pick becomes its new row, with the new balance.
            val f0 = from
            val t0 = to
            val f1 = all.firstOrNull { if (f0 != null) it.same(f0.code, f0.issuer) else it.same(fromCode ?: "XRP", fromIssuer) } ?: all.first()
            from = f1
            // A target is preselected from toCode only when one was given; otherwise the first
            // asset other than f1 is chosen. It is null when f1 is the only asset.
            to = all.firstOrNull { if (t0 != null) it.same(t0.code, t0.issuer) else toCode != null && it.same(toCode, toIssuer) }
                ?: all.firstOrNull { !it.same(f1.code, f1.issuer) }
            // assets are already set before this read, so a failure here updates the balances but
            // keeps the old orders.
            open = withContext(Dispatchers.IO) { swapScreenOpenOffers(w) }
            problem = null
        } catch (e: Exception) {
            problem = tr(R.string.order_cant_read) + ": " + e.message
        }
    }
    // pools are assigned before from and to in the loading effect, so this quote effect sees the
    // new pool list.
    LaunchedEffect(from, to) {
        val f = from ?: return@LaunchedEffect
        val t = to ?: return@LaunchedEffect
        // Clearing the old rate first keeps a stale quote from showing while the new one loads.
        rate = null
        hops = 0
        quoting = true
        // A failed direct quote counts the same as no quote.
        rate = try { swapScreenFetchQuote(f, t) } catch (e: Exception) { null }
        // No direct quote: the best route through the listed pools.
        if (rate == null) estimatePrice(pools, PoolAsset(f.code, f.issuer), PoolAsset(t.code, t.issuer))?.let {
            rate = it.price.toDouble()
            hops = it.steps
        }
        quoting = false
    }

    // An unparseable amount gives null, which disables Review.
    val give = amount.toBigDecimalOrNull()
    val f = from
    val t = to
    // At least: the quote less the slippage, or the typed price for a limit order.
    val atLeast: BigDecimal? = give?.let { g ->
        if (limit == 1) price.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.let { g.multiply(it, MathContext(15)) }
        else rate?.let { Swap.minimum(g.multiply(BigDecimal(it.toString()), MathContext(15)), Swap.SLIPPAGES[slippage]) }
    }
    // Back first leaves review or the cancel view, and only then leaves the screen.
    Page(tr(R.string.label_swap), { if (review || cancelling != null) { review = false; cancelling = null } else onBack() }, subtitle = w.name) {
        result?.let { (tone, text) ->
            Notice(text, tone)
            // Done clears every overlay and bumps reload so balances and orders are read again.
            Primary(tr(R.string.label_done)) { result = null; review = false; cancelling = null; reload++ }
            return@Page
        }
        if (checking) { Busy(tr(R.string.label_swapping)); return@Page }
        Problem(problem)
        cancelling?.let { o ->
            Headline(tr(R.string.order_cancel_headline))
            Details(listOf(Detail(tr(R.string.swap_you_give), o.gives.toString()), Detail(tr(R.string.order_you_get_at_least), o.wants.toString())))
            Body(tr(R.string.order_cancel_note))
            // Cancelling signs one transaction, built by swapScreenCancelOpen.
            SignAndRun(vault, id, tr(R.string.order_cancel_order),
                listOf(tr(R.string.order_cancel_order) to suspend { swapScreenCancelOpen(w, o) })) { ok, text ->
                result = (if (ok) Tone.GOOD else Tone.BAD) to if (ok) tr(R.string.order_cancelled) else text
            }
            return@Page
        }
        // Without assets the page stops here, showing the spinner only when there is no problem.
        val list = assets ?: run { if (problem == null) Busy(tr(R.string.order_reading)); return@Page }
        // If any of these values becomes null, review stays true but the form is shown instead.
        if (review && f != null && t != null && give != null && atLeast != null) {
            // Picking an unheld token that has an issuer means a first transaction adds the token.
            val adds = !t.held && t.issuer != null
            val typed = price.toBigDecimalOrNull()
            Headline(if (limit == 1) tr(R.string.order_headline) else tr(R.string.swap_swap_x_x_for_at_least, give.toPlainString(), f.name))
            Details(listOfNotNull(Detail(tr(R.string.swap_you_give), "${give.toPlainString()} ${f.name}"),
                Detail(tr(R.string.order_you_get_at_least), "${atLeast.round(MathContext(8)).toPlainString()} ${t.name}", strong = true,
                    sub = if (limit == 1 && typed != null) tr(R.string.swap_at_least_x_x_1_x, typed.toPlainString(), t.name, f.name) else null),
                if (adds) Detail(tr(R.string.swap_first_adds), t.name) else null))
            // lasts 0 to 2 picks 1, 7 or 30 days in seconds, and 3 means no expiry. The result is
            // absolute Unix seconds, so lasts 1 gives now + 604_800.
            val expiry = listOf(86_400L, 7 * 86_400L, 30 * 86_400L, null)[lasts]?.let { System.currentTimeMillis() / 1000 + it }
            // The builders capture give, atLeast and expiry as they are in this composition.
            val build = if (limit == 1) suspend {
                Swap.limit(w.address, f.code, f.issuer, give, t.code, t.issuer, atLeast, expiry)
            } else suspend {
                Swap.offer(w.address, f.code, f.issuer, give, t.code, t.issuer, atLeast)
            }
            // SignAndRun runs these in order and stops at the first failure, so the order is never
            // sent if adding the token fails.
            val steps = (if (adds) {
                Notice(tr(R.string.swap_x_is_new_to_x_xts, t.name, w.name))
                Body(tr(R.string.swap_twice_adding_the_token_then_the))
                listOf(tr(R.string.swap_adds_token) to suspend { swapScreenAddToken(w, t) })
            } else emptyList()) + ((if (limit == 1) tr(R.string.order_place) else tr(R.string.label_swapping)) to build)
            val label = when {
                limit == 1 -> tr(R.string.order_place)
                adds -> tr(R.string.swap_add_x_and_swap, t.name)
                else -> tr(R.string.label_swap)
            }
            // On success, text is the last transaction's hash; on failure, it is the code or
            // message.
            SignAndRun(vault, id, label, steps) { ok, text ->
                when {
                    // Limit orders report placed or the error. A market failure reports its text,
                    // except tecKILLED.
                    limit == 1 || (!ok && text != "tecKILLED") ->
                        result = (if (ok) Tone.GOOD else Tone.BAD) to if (ok) tr(R.string.order_placed) else text
                    // Nothing crossed, so the ledger cancelled the whole offer.
                    !ok -> result = Tone.WARN to tr(R.string.swap_nothing_was_swapped_the_price_moved)
                    else -> {
                        // checking covers the page with a spinner while the ledger is read.
                        checking = true
                        scope.launch {
                            // The swap already succeeded, so a failed read still reports success,
                            // saying balances update shortly.
                            result = try { swapOutcome(w, f, t, text) } catch (e: Exception) {
                                Tone.GOOD to tr(R.string.swap_your_balances_update_in_a_moment)
                            }
                            checking = false
                        }
                    }
                }
            }
            return@Page
        }
        // Index 0 is a market swap and index 1 is a limit order.
        Segmented(listOf(tr(R.string.order_now), tr(R.string.order_at_my_price)), limit) { limit = it }
        SectionTitle(tr(R.string.swap_you_give))
        // Only held assets can be given. Picking the current target as the source clears the
        // target.
        AssetChips(list.filter { it.held }, f) { from = it; if (to?.same(it.code, it.issuer) == true) to = null }
        PlainField(tr(R.string.label_amount), amount, decimal = true, suffix = f?.name) { amount = it }
        // Tapping the available line fills in the whole balance.
        f?.let { a -> AvailableLine(tr(R.string.createpool_available_x_x, a.balance.toPlainString(), a.name)) { amount = a.balance.toPlainString() } }
        // Sides can be swapped only when the target is held, since only held assets can be given.
        Secondary(tr(R.string.swap_swap_sides), enabled = t?.held == true) { from = t; to = f }
        SectionTitle(tr(R.string.order_you_get_at_least))
        PlainField(tr(R.string.swap_search_tokens), query) { query = it.take(30) }
        val q = query.trim().lowercase()
        // Hides the asset being given and matches the query against name or code, ignoring case.
        val others = list.filter {
            (f == null || !it.same(f.code, f.issuer)) && (q.isEmpty() || it.name.lowercase().contains(q) || it.code.lowercase().contains(q))
        }
        AssetChips(others.filter { it.held }, t) { to = it }
        if (others.any { !it.held }) {
            SectionTitle(tr(R.string.swap_add_a_token_to_swap_into))
            Body(tr(R.string.swap_picking_one_adds_it_first_a))
            AssetChips(others.filter { !it.held }, t) { to = it }
        }
        // Rounded to 8 significant digits, and shown only when a rate and both picks exist.
        val market = rate?.let { r -> f?.let { t?.let { "1 ${f.name} = ${BigDecimal(r.toString()).round(MathContext(8)).toPlainString()} ${t.name}" } } }
        val through = if (hops > 0) trp(R.plurals.p_through_pools, hops, hops) else null
        if (limit == 1) {
            Body(tr(R.string.order_how_it_works))
            PlainField(tr(R.string.order_price_label), price, decimal = true, suffix = t?.name) { price = it }
            val typed = price.toBigDecimalOrNull()
            Details(listOf(Detail(tr(R.string.order_market_now), market ?: tr(R.string.swap_no_price_for_this_pair_right), sub = through)))
            rate?.let { r -> Secondary(tr(R.string.order_use_market)) { price = BigDecimal(r.toString()).round(MathContext(8)).toPlainString() } }
            when {
                // An empty price shows no error; text that is zero, negative or not a number does.
                price.isNotEmpty() && (typed == null || typed.signum() <= 0) -> Problem(tr(R.string.order_price_bad))
                // Above the market it waits in the book; at or below, it fills now at that price.
                typed != null && rate != null ->
                    if (typed > BigDecimal(rate.toString())) Notice(tr(R.string.order_above_market)) else Notice(tr(R.string.order_at_or_below_market), Tone.WARN)
            }
            SectionTitle(tr(R.string.order_lasts))
            Segmented(listOf(tr(R.string.order_1_day), tr(R.string.order_7_days), tr(R.string.order_30_days), tr(R.string.order_until_cancelled)), lasts) { lasts = it }
            Body(tr(R.string.order_reserve_note))
        } else {
            when {
                quoting -> Busy(tr(R.string.swap_getting_a_price))
                rate == null -> Notice(tr(R.string.swap_no_price_for_this_pair_right), Tone.WARN)
                // With a direct quote, nothing extra is shown here; the market line appears only
                // for a routed estimate.
                through != null -> Body("$market · $through")
            }
            SectionTitle(tr(R.string.label_slippage))
            Segmented(Swap.SLIPPAGES.map { "$it%" }, slippage) { slippage = it }
        }
        if (atLeast != null && t != null) Details(listOf(Detail(tr(R.string.order_you_get_at_least), "${atLeast.round(MathContext(8)).toPlainString()} ${t.name}")))
        // For XRP the balance is the available amount from the account read, so giving more than
        // that is blocked.
        val tooMuch = f != null && give != null && give > f.balance
        if (tooMuch) Problem(tr(R.string.swap_that_s_more_than_the_x_reserve, f!!.name))
        Primary(tr(R.string.order_review), f != null && t != null && give != null && give.signum() > 0 && atLeast != null && !tooMuch) { review = true }
        if (open.isNotEmpty()) {
            SectionTitle(tr(R.string.order_open_orders))
            // Each card's Cancel opens the cancel view for that order.
            for (o in open) Card {
                Body("${o.gives} → ${o.wants}", textC)
                o.expiresUnix?.let { Body(tr(R.string.order_ends_x, whenText(it))) }
                Secondary(tr(R.string.order_cancel_order)) { cancelling = o }
            }
        }
    }
}

/**
 * What the ledger delivered for the swap [hash] of [f] into [t]: all that was asked, a part of it
 * (the offer took what it could and cancelled the rest), or nothing.
 */
internal suspend fun swapOutcome(w: Vault.Wallet, f: SwapAsset, t: SwapAsset, hash: String): Pair<Tone, String> {
    // The answer may wrap the transaction in tx_json or be the transaction itself.
    val answer = describeSwapRequestTx(hash)
    val tx = answer["tx_json"] as? JsonObject ?: answer
    // The fee is passed in so the changes account for it; an unreadable fee counts as 0.
    val changes = Export.changes(answer["meta"] as? JsonObject, w.address, tx["Fee"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L)
    // Matches on code and issuer, so the XRP row, with a null issuer, matches only null-issuer
    // changes; an absent asset gives 0.
    fun change(a: SwapAsset) = changes.firstOrNull { it.currency == a.code && it.issuer == a.issuer }?.delta ?: BigDecimal.ZERO
    val got = change(t)
    // Spending shows as a negative delta, so it is negated to give a positive amount given.
    val gave = change(f).negate()
    val pays = tx["TakerPays"]
    // XRP TakerPays is a drop string divided by 10^6, so "5000000" becomes 5; a token amount is an
    // object with "value".
    val asked = if (pays is JsonPrimitive) BigDecimal(pays.content).movePointLeft(6) else BigDecimal((pays as JsonObject)["value"]!!.jsonPrimitive.content)
    if (got.signum() <= 0) return Tone.WARN to tr(R.string.swap_nothing_was_swapped_the_price_moved)
    val swapped = tr(R.string.k_history_you_swapped_x_for_x, "${gave.stripTrailingZeros().toPlainString()} ${f.name}",
        "${got.stripTrailingZeros().toPlainString()} ${t.name}")
    // Getting at least the amount asked is a full fill. Otherwise, asking 100 and getting 60 is
    // reported as partial, with the rest cancelled.
    return if (got >= asked) Tone.GOOD to swapped else Tone.WARN to swapped + ". " + tr(R.string.k_signrequest_fills_what_it_can_now_cancels)
}

/**
 * Shows chips with balances, or a not-held note for unheld tokens. A chosen asset missing from the
 * list, for example filtered out by search, gives index -1 and nothing marked.
 */
@Composable
private fun AssetChips(list: List<SwapAsset>, chosen: SwapAsset?, onPick: (SwapAsset) -> Unit) {
    // An empty list shows a nothing-to-pick line instead of chips.
    if (list.isEmpty()) { Body(tr(R.string.swap_nothing_to_pick)); return }
    Options(list.map { Option(it.name, if (it.held) it.balance.toPlainString() else tr(R.string.swap_you_don_t_hold_x_yet, it.name)) },
        list.indexOf(chosen)) { onPick(list[it]) }
}
