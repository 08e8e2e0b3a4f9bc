package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.math.BigDecimal
import java.math.MathContext
import xts.node.AccountState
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
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(Chain.generation, reload) {
        try {
            val s = withContext(Dispatchers.IO) { swapScreenReadAccount(w) } as? AccountState.Active
            val held = listOf(SwapAsset("XRP", null, "XRP", BigDecimal(s?.availableDrops ?: 0).movePointLeft(6))) +
                s?.tokens.orEmpty().filter { !it.isLp }.map { SwapAsset(it.code, it.issuer, it.name, BigDecimal(it.balance)) }
            // Pool-listed tokens not held yet; the list is optional.
            val listed = try {
                withContext(Dispatchers.IO) { swapScreenFetchPools() }.flatMap { listOf(it.a to it.nameA, it.b to it.nameB) }
                    .filter { (a, _) -> a.issuer != null && held.none { h -> h.same(a.code, a.issuer) } }
                    .distinctBy { it.first }.map { (a, n) -> SwapAsset(a.code, a.issuer, n, BigDecimal.ZERO, held = false) }
            } catch (e: Exception) { emptyList() }
            val all = held + listed
            assets = all
            if (from == null) from = all.firstOrNull { it.same(fromCode ?: "XRP", fromIssuer) } ?: all.first()
            if (to == null) to = all.firstOrNull { toCode != null && it.same(toCode, toIssuer) } ?: all.firstOrNull { it != from }
            open = withContext(Dispatchers.IO) { swapScreenOpenOffers(w) }
        } catch (e: Exception) {
            problem = tr(R.string.order_cant_read) + ": " + e.message
        }
    }
    LaunchedEffect(from, to) {
        val f = from ?: return@LaunchedEffect
        val t = to ?: return@LaunchedEffect
        rate = null
        quoting = true
        rate = try { swapScreenFetchQuote(f, t) } catch (e: Exception) { null }
        quoting = false
    }

    val give = amount.toBigDecimalOrNull()
    val f = from
    val t = to
    // At least: the quote less the slippage, or the typed price for a limit order.
    val atLeast: BigDecimal? = give?.let { g ->
        if (limit == 1) price.toBigDecimalOrNull()?.let { g.multiply(it, MathContext(15)) }
        else rate?.let { Swap.minimum(g.multiply(BigDecimal(it.toString()), MathContext(15)), Swap.SLIPPAGES[slippage]) }
    }
    Page(tr(R.string.label_swap), { if (review || cancelling != null) { review = false; cancelling = null } else onBack() }, subtitle = w.name) {
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            Primary(tr(R.string.label_done)) { result = null; review = false; cancelling = null; reload++ }
            return@Page
        }
        Problem(problem)
        cancelling?.let { o ->
            Headline(tr(R.string.order_cancel_headline))
            Details(listOf(Detail(tr(R.string.swap_you_give), o.gives.toString()), Detail(tr(R.string.order_you_get_at_least), o.wants.toString())))
            SignAndRun(vault, id, tr(R.string.order_cancel_order),
                listOf(tr(R.string.order_cancel_order) to suspend { swapScreenCancelOpen(w, o) })) { ok, text ->
                result = ok to if (ok) tr(R.string.order_cancelled) else text
            }
            return@Page
        }
        val list = assets ?: run { if (problem == null) Busy(tr(R.string.order_reading)); return@Page }
        if (review && f != null && t != null && give != null && atLeast != null) {
            Headline(tr(R.string.swap_swap_x_x_for_at_least, give.toPlainString(), f.name))
            Details(listOf(Detail(tr(R.string.swap_you_give), "${give.toPlainString()} ${f.name}"),
                Detail(tr(R.string.order_you_get_at_least), "${atLeast.round(MathContext(8)).toPlainString()} ${t.name}", strong = true)))
            val expiry = listOf(86_400L, 7 * 86_400L, 30 * 86_400L, null)[lasts]?.let { System.currentTimeMillis() / 1000 + it }
            val build = if (limit == 1) suspend {
                swapScreenStepPass4(runCatching { Swap.limit(w.address, f.code, f.issuer, give, t.code, t.issuer, atLeast, expiry) }) as JsonObject
            } else suspend {
                swapScreenStepPass2(runCatching { Swap.offer(w.address, f.code, f.issuer, give, t.code, t.issuer, atLeast) }) as JsonObject
            }
            val steps = (if (!t.held && t.issuer != null) {
                Notice(tr(R.string.swap_x_is_new_to_x_xts, t.name, w.name))
                listOf(tr(R.string.swap_adds_token) to suspend { swapScreenAddTokenStep1(w, t) })
            } else emptyList()) + ((if (limit == 1) tr(R.string.order_place) else tr(R.string.label_swapping)) to build)
            SignAndRun(vault, id, if (limit == 1) tr(R.string.order_place) else tr(R.string.label_swap), steps) { ok, text ->
                result = ok to if (ok) (if (limit == 1) tr(R.string.order_placed) else tr(R.string.swap_your_balances_update_in_a_moment)) else text
            }
            return@Page
        }
        Segmented(listOf(tr(R.string.label_swap), tr(R.string.order_at_my_price)), limit) { limit = it }
        SectionTitle(tr(R.string.swap_you_give))
        AssetChips(list.filter { it.held }, f) { from = it; if (it == to) to = null }
        PlainField(tr(R.string.label_amount), amount, decimal = true, suffix = f?.name) { amount = it }
        f?.let { a -> AvailableLine(tr(R.string.createpool_available_x_x, a.balance.toPlainString(), a.name)) { amount = a.balance.toPlainString() } }
        SectionTitle(tr(R.string.order_you_get_at_least))
        AssetChips(list.filter { it != f }, t) { to = it }
        if (limit == 1) {
            PlainField(tr(R.string.order_price_label), price, decimal = true) { price = it }
            rate?.let { r -> AvailableLine(tr(R.string.order_market_now) + " $r") { price = r.toString() } }
            SectionTitle(tr(R.string.order_lasts))
            Segmented(listOf(tr(R.string.order_1_day), tr(R.string.order_7_days), tr(R.string.order_30_days), tr(R.string.order_until_cancelled)), lasts) { lasts = it }
        } else {
            when {
                quoting -> Busy(tr(R.string.swap_getting_a_price))
                rate == null -> Notice(tr(R.string.swap_no_price_for_this_pair_right), Tone.WARN)
            }
            SectionTitle(tr(R.string.label_slippage))
            Segmented(Swap.SLIPPAGES.map { "$it%" }, slippage) { slippage = it }
        }
        if (atLeast != null && t != null) Details(listOf(Detail(tr(R.string.order_you_get_at_least), "${atLeast.round(MathContext(8)).toPlainString()} ${t.name}")))
        val tooMuch = f != null && give != null && give > f.balance
        if (tooMuch) Problem(tr(R.string.swap_that_s_more_than_the_x_reserve, f!!.name))
        Primary(tr(R.string.order_review), f != null && t != null && give != null && give.signum() > 0 && atLeast != null && !tooMuch) { review = true }
        if (open.isNotEmpty()) {
            SectionTitle(tr(R.string.order_open_orders))
            for (o in open) Card {
                Body("${o.gives} → ${o.wants}", textC)
                o.expiresUnix?.let { Body(tr(R.string.order_ends_x, java.time.Instant.ofEpochSecond(it).toString())) }
                Secondary(tr(R.string.order_cancel_order)) { cancelling = o }
            }
        }
    }
}

@Composable
private fun AssetChips(list: List<SwapAsset>, chosen: SwapAsset?, onPick: (SwapAsset) -> Unit) {
    if (list.isEmpty()) { Body(tr(R.string.swap_nothing_to_pick)); return }
    Options(list.map { Option(it.name, if (it.held) it.balance.toPlainString() else tr(R.string.swap_you_don_t_hold_x_yet, it.name)) },
        list.indexOf(chosen)) { onPick(list[it]) }
}
