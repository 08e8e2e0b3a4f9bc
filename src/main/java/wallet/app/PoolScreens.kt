/*
 * Two screens for automated market maker pools, plus shared formatting and balance helpers.
 * CreatePoolScreen reads the account, treats entryNotFound from a ledger lookup for the pair as
 * meaning no pool exists yet, and separately estimates a market price from the listed pools
 * through PriceRoute. It then gathers two opening amounts and a fee, shows a review, and signs
 * Liquidity.create. LiquidityScreen reads one pool by its AMM account along with the wallet's LP
 * token balance, and offers three tabs (add, take out, fee vote), each checked into a `ready` flag
 * before a review that builds the matching transaction. In both screens `review` gates the confirm
 * view, SignAndRun reports into `result`, and back leaves the review before leaving the screen.
 */
package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs
import xts.node.AccountState
import xts.node.LpPairs
import xts.node.NodeError
import xts.node.PoolAsset
import xts.tx.Liquidity
import xts.tx.Pool
import xts.tx.PriceRoute
import xts.vault.Vault

/**
 * An asset with no issuer counts as XRP; any other asset shows its code.
 */
private fun PoolAsset.label() = if (issuer == null) "XRP" else code
/**
 * Eight significant digits, trailing zeros removed, never in exponent form. For example,
 * 123.456789012 becomes 123.45679 and 1.50000 becomes 1.5.
 */
private fun BigDecimal.short() = round(MathContext(8)).stripTrailingZeros().toPlainString()

/** The price of [a] in [b] along the best route through the listed [pools], or null when no pools link them. */
internal fun estimatePrice(pools: List<ListedPool>, a: PoolAsset, b: PoolAsset): PriceRoute.Route? = PriceRoute.best(
    pools.map { PriceRoute.Edge(it.a, it.b, BigDecimal.valueOf(it.reserveA), BigDecimal.valueOf(it.reserveB), it.tvlXrp) }, a, b)

/** How far [mine] is from [market]: the percent and "above" or "below"; null when they agree to 0.1%. */
private fun offMarket(mine: BigDecimal, market: BigDecimal): Pair<String, String>? {
    // The ratio is taken to 12 significant digits. For example, mine 1.05 against market 1.00
    // gives 5.0, returned as "5.0%" with the above word.
    val d = (mine.divide(market, MathContext(12)).toDouble() - 1) * 100
    if (abs(d) < 0.1) return null
    return "%.1f%%".format(abs(d)) to tr(if (d > 0) R.string.word_above else R.string.word_below).lowercase()
}

/** What [s] holds of [x]: XRP above the reserve, or the token's balance; null without a trust line. */
private fun heldOf(s: AccountState.Active, x: PoolAsset): BigDecimal? =
    if (x.issuer == null) BigDecimal(s.availableDrops).movePointLeft(6)
    else s.tokens.firstOrNull { it.code == x.code && it.issuer == x.issuer }?.balance?.let { BigDecimal(it) }

/** Starts an AMM pool for [a] and [b]: both opening amounts and the trading fee; the ledger charges one owner reserve. */
@Composable
fun CreatePoolScreen(vault: Vault, id: String, a: PoolAsset, b: PoolAsset, onBack: () -> Unit) {
    val w = remember(id) { vault.wallet(id) }
    var state by remember { mutableStateOf<AccountState?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Null until checked, then true when the pool's ledger entry was found.
    var exists by remember { mutableStateOf<Boolean?>(null) }
    // Starts true, so the busy line shows until the price effect has finished.
    var estimating by remember { mutableStateOf(true) }
    var route by remember { mutableStateOf<PriceRoute.Route?>(null) }
    var amountA by remember { mutableStateOf("") }
    var amountB by remember { mutableStateOf("") }
    var fee by remember { mutableStateOf("0.5") }
    var review by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Both reads fail together. An error reading state, or any lookup error other than
    // entryNotFound, becomes problem text and leaves exists null, so the form never appears.
    LaunchedEffect(Chain.generation) {
        try {
            state = withContext(Dispatchers.IO) { Chain.reader!!.read(w.address) }
            // entryNotFound means no pool exists for this pair yet, the only case in which
            // creation goes ahead.
            exists = try {
                withContext(Dispatchers.IO) { requestLedgerEntry(a, b) }
                true
            } catch (e: NodeError) {
                if (e.code != "entryNotFound") throw e
                false
            }
            problem = null
        } catch (e: Exception) {
            problem = tr(R.string.createpool_can_t_read_x_right_now, w.name, e.message)
        }
    }
    // A starting price estimated from the other pools; the pool list is optional.
    LaunchedEffect(Unit) {
        // Any failure just leaves route null, which is shown as no linking pools. estimating is
        // switched off either way, so the page stops waiting.
        route = try { withContext(Dispatchers.IO) { estimatePrice(fetchPools(), a, b) } } catch (e: Exception) { null }
        estimating = false
    }
    Page(tr(R.string.createpool_start_a_pool), { if (review) review = false else onBack() }, subtitle = w.name) {
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            Primary(tr(R.string.label_done)) { onBack() }
            return@Page
        }
        Problem(problem)
        // The form needs both the account state and the pool check. When a read failed, only the
        // problem shows.
        if (exists == null || state == null) {
            if (problem == null) Busy(tr(R.string.createpool_reading_x, w.name))
            return@Page
        }
        val s = state as? AccountState.Active ?: run { Notice(tr(R.string.createpool_x_isn_t_activated_yet, w.name), Tone.WARN); return@Page }
        // If a pool appeared between screens, a warning replaces the form.
        if (exists == true) { Notice(tr(R.string.createpool_someone_started_this_pool_a_moment), Tone.WARN); return@Page }
        // The per-object reserve in drops. It is set aside from the XRP side and also passed to
        // Liquidity.create.
        val feeDrops = s.reserve.perObjectDrops
        // What can go in: the XRP side also pays the ledger's charge for the pool.
        fun spendable(x: PoolAsset) = heldOf(s, x)?.let { if (x.issuer == null) it - BigDecimal(feeDrops).movePointLeft(6) else it }?.takeIf { it.signum() > 0 }
        // Example: 30 XRP available with a 2000000-drop charge leaves 28. A result of zero or
        // less, or no trust line, gives null.
        val heldA = spendable(a)
        val heldB = spendable(b)
        if (heldA == null || heldB == null) {
            Notice(tr(R.string.createpool_x_needs_to_hold_both_x, w.name, "${a.label()} / ${b.label()}"), Tone.WARN)
            return@Page
        }
        val x = amountA.toBigDecimalOrNull()
        val y = amountB.toBigDecimalOrNull()
        val pct = fee.toDoubleOrNull()
        val r = route
        // Compares the typed price y/x with the route's price. It runs only with both amounts
        // positive, so neither division sees zero.
        val off = if (r != null && x != null && y != null && x.signum() > 0 && y.signum() > 0) offMarket(y.divide(x, MathContext(20)), r.price) else null
        // Review is shown only while all three fields still parse; otherwise the form shows.
        if (review && x != null && y != null && pct != null) {
            Headline(tr(R.string.createpool_start_a_x_x_pool_with, a.label(), b.label()))
            Details(listOfNotNull(
                Detail(tr(R.string.createpool_you_put_in), "${x.toPlainString()} ${a.label()} + ${y.toPlainString()} ${b.label()}", strong = true),
                Detail(tr(R.string.createpool_starting_price), "1 ${a.label()} = ${y.divide(x, MathContext(8)).toPlainString()} ${b.label()}"),
                r?.let { Detail(tr(R.string.createpool_market_price), "1 ${a.label()} = ${it.price.short()} ${b.label()}",
                    sub = off?.let { (p, word) -> tr(R.string.createpool_that_s_x_x_the_market, p, word) }) },
                Detail(tr(R.string.createpool_pool_fee), "$pct%"),
                Detail(tr(R.string.createpool_network_fee), tr(R.string.createpool_x_xrp_the_ledger_s_charge, BigDecimal(feeDrops).movePointLeft(6).toPlainString())),
            ))
            SignAndRun(vault, id, tr(R.string.createpool_start_pool),
                listOf(tr(R.string.createpool_starting_the_pool) to suspend { Liquidity.create(w.address, a, b, x, y, pct, feeDrops) })) { ok, text ->
                result = ok to if (ok) tr(R.string.createpool_the_x_x_pool_is_open, a.label(), b.label()) else text
            }
            return@Page
        }
        Notice(tr(R.string.createpool_starting_a_pool_costs_x_xrp, BigDecimal(feeDrops).movePointLeft(6).toPlainString()))
        PlainField(tr(R.string.createpool_x_to_put_in, a.label()), amountA, decimal = true) { amountA = it }
        // Tapping fills in the whole spendable amount.
        AvailableLine(tr(R.string.createpool_available_x_x, heldA.toPlainString(), a.label())) { amountA = heldA.toPlainString() }
        // This is only a warning. The ok check below is what keeps Review disabled.
        if (x != null && x > heldA) Problem(tr(R.string.createpool_that_s_more_than_the_x, a.label()))
        PlainField(tr(R.string.createpool_x_to_put_in, b.label()), amountB, decimal = true) { amountB = it }
        AvailableLine(tr(R.string.createpool_available_x_x, heldB.toPlainString(), b.label())) { amountB = heldB.toPlainString() }
        if (y != null && y > heldB) Problem(tr(R.string.createpool_that_s_more_than_the_x, b.label()))
        when {
            estimating -> Busy(tr(R.string.createpool_estimating_a_price_from_other_pools))
            r == null -> Notice(tr(R.string.createpool_no_pools_link_these_two_tokens))
            else -> {
                Details(listOf(Detail(tr(R.string.createpool_estimated_price), "1 ${a.label()} = ${r.price.short()} ${b.label()}",
                    sub = trp(R.plurals.p_through_pools, r.steps, r.steps) + " · " +
                        tr(R.string.createpool_shallowest_about_x_xrp, BigDecimal.valueOf(r.weakestXrp).setScale(0, java.math.RoundingMode.HALF_UP).toPlainString()))))
                // Fills the other amount at the estimated price, from whichever is typed.
                Secondary(tr(R.string.createpool_use_the_estimated_price), enabled = x != null || y != null) {
                    // When both amounts are typed, x wins. Example: x=10 at price 0.5 sets amountB
                    // to "5"; with only y=5 typed, amountA becomes "10".
                    if (x != null) amountB = x.multiply(r.price).round(MathContext(8)).stripTrailingZeros().toPlainString()
                    else if (y != null) amountA = y.divide(r.price, MathContext(8)).stripTrailingZeros().toPlainString()
                }
                off?.let { (p, word) -> Notice(tr(R.string.createpool_your_price_is_x_x_the, p, word), Tone.WARN) }
            }
        }
        PlainField(tr(R.string.createpool_pool_fee), fee, decimal = true, suffix = "%") { fee = it }
        // The fee must be between 0 and 1 percent inclusive, and both amounts must be positive and
        // within what is spendable.
        val ok = x != null && y != null && x.signum() > 0 && y.signum() > 0 && pct != null && pct in 0.0..1.0 && x <= heldA && y <= heldB
        Primary(tr(R.string.label_review), ok) { review = true }
    }
}

/** One pool: add both or one token, take out both, one or all, or vote on the fee; shows reserves and the share held. */
@Composable
fun LiquidityScreen(vault: Vault, id: String, ammAccount: String, remove: Boolean, onBack: () -> Unit) {
    val w = remember(id) { vault.wallet(id) }
    var pool by remember { mutableStateOf<Pool?>(null) }
    var state by remember { mutableStateOf<AccountState.Active?>(null) }
    // The LP balance is the wallet's trust line whose issuer is the AMM account, or zero when
    // there is none.
    var lp by remember { mutableStateOf(BigDecimal.ZERO) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Set when the pool's account no longer exists; it replaces the whole screen with a notice.
    var gone by remember { mutableStateOf(false) }
    // 0 add, 1 take out, 2 vote
    var tab by remember { mutableStateOf(if (remove) 1 else 0) }
    // 0 means both tokens, 1 only the pool's first asset, 2 only its second.
    var single by remember { mutableStateOf(0) }
    var amount by remember { mutableStateOf("") }
    var amountB by remember { mutableStateOf("") }
    // Take out everything. It only applies with both tokens on the take-out tab.
    var all by remember { mutableStateOf(false) }
    var review by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(Chain.generation, reload) {
        try {
            val p = withContext(Dispatchers.IO) { fetchPool(ammAccount) }
            val s = withContext(Dispatchers.IO) { Chain.reader!!.read(w.address) } as? AccountState.Active
            // The LP line is matched on issuer alone.
            lp = s?.tokens?.firstOrNull { it.issuer == ammAccount }?.balance?.let { BigDecimal(it) } ?: BigDecimal.ZERO
            // lp, state and pool are assigned only after both reads succeed, so a new pool is
            // never shown with an old balance.
            state = s
            pool = p
            problem = null
        } catch (e: Exception) {
            // Taking out the last LP tokens deletes the pool and its account.
            if (e is NodeError && e.code == "actNotFound") gone = true
            else problem = tr(R.string.liquidity_can_t_read_the_pool_right) + ": " + e.message
        }
    }
    Page(tr(R.string.label_pools), { if (review) review = false else onBack() }, subtitle = w.name) {
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            // Tab and token choice are kept. Amounts are cleared, and the reload reads the
            // reserves and share again.
            Primary(tr(R.string.label_done)) { result = null; review = false; amount = ""; amountB = ""; reload++ }
            return@Page
        }
        if (gone) {
            // The pair's names come from the last pool read, or from LpPairs.of. Failing both, the
            // raw account is shown.
            val pair = pool?.let { it.a to it.b } ?: LpPairs.of(ammAccount)?.let { it.a to it.b }
            Notice(pair?.let { (a, b) -> tr(R.string.createpool_no_pool_for_x_and_x, a.label(), b.label()) }
                ?: tr(R.string.k_liquidity_x_isn_t_an_amm_pool, ammAccount), Tone.WARN)
            return@Page
        }
        Problem(problem)
        val p = pool ?: run { if (problem == null) Busy(tr(R.string.liquidity_reading_the_pool)); return@Page }
        // With no LP held or an empty supply, the share is zero and p.share is not called.
        val (mineA, mineB) = if (lp.signum() > 0 && p.lpSupply.signum() > 0) p.share(lp) else BigDecimal.ZERO to BigDecimal.ZERO
        // Example: 50 LP out of a 1000 supply gives 0.05, shown as "5%".
        val share = if (p.lpSupply.signum() > 0) lp.divide(p.lpSupply, MathContext(8)) else BigDecimal.ZERO
        Details(listOf(
            Detail(tr(R.string.liquidity_pool_x_x_x_x_fee, p.a.label(), p.b.label(), p.reserveA.short(), p.reserveB.short()), "${p.feePct}%"),
            Detail(tr(R.string.liquidity_your_share), tr(R.string.liquidity_x_lp_tokens, lp.short()),
                sub = "${mineA.short()} ${p.a.label()} + ${mineB.short()} ${p.b.label()} · " +
                    tr(R.string.liquidity_x_of_the_pool, share.movePointRight(2).short() + "%")),
        ))
        Segmented(listOf(tr(R.string.liquidity_add_to_pool), tr(R.string.liquidity_take_out), tr(R.string.liquidity_fee_vote)), tab) {
            // Switching tabs clears the amounts and the review, so a number typed as LP tokens or
            // token amounts is never reused as a fee vote.
            tab = it; review = false; amount = ""; amountB = ""
        }
        // single 1 picks the first asset and any other value the second. side is only used when
        // single is 1 or 2.
        val side = if (single == 1) p.a else p.b
        val x = amount.toBigDecimalOrNull()
        val y = amountB.toBigDecimalOrNull()
        val s = state
        // What the wallet holds of a pool token; zero when it has no trust line for it.
        fun held(t: PoolAsset) = s?.let { heldOf(it, t) } ?: BigDecimal.ZERO
        // Set by the active tab's branch; while true, the Review button stays disabled.
        var tooMuch = false
        // The choice between both tokens and one token applies only to adding and taking out; the
        // vote tab ignores it.
        if (tab < 2) Segmented(listOf(tr(R.string.liquidity_both_tokens), tr(R.string.liquidity_one_token) + " " + p.a.label(),
            tr(R.string.liquidity_one_token) + " " + p.b.label()), single) { single = it; amount = ""; amountB = "" }
        when (tab) {
            0 -> if (single == 0) {
                // Each amount matches the other at the pool's ratio.
                PlainField(tr(R.string.liquidity_x_to_add, p.a.label()), amount, decimal = true) {
                    // Typing on one side rewrites the other at the pool's ratio, and text that
                    // does not parse empties the other side.
                    amount = it; amountB = it.toBigDecimalOrNull()?.let { v -> p.matchB(v).short() } ?: ""
                }
                PlainField(tr(R.string.liquidity_x_to_add, p.b.label()), amountB, decimal = true) {
                    amountB = it; amount = it.toBigDecimalOrNull()?.let { v -> p.matchA(v).short() } ?: ""
                }
                // The first asset the wallet holds none of, with no trust line counting as none.
                // It alone is enough to block the deposit.
                val lacking = listOf(p.a, p.b).firstOrNull { held(it).signum() <= 0 }
                tooMuch = lacking != null || (x != null && y != null && (x > held(p.a) || y > held(p.b)))
                when {
                    lacking != null -> Notice(tr(R.string.liquidity_x_doesn_t_hold_x_yet, w.name, lacking.label()), Tone.WARN)
                    // This branch is reached only when lacking is null, so tooMuch here means both
                    // amounts parsed and one exceeds what is held.
                    tooMuch -> Problem(tr(R.string.liquidity_that_needs_x_x_and_x, x!!.toPlainString(), p.a.label(), "${y!!.toPlainString()} ${p.b.label()}"))
                    // An LP estimate is shown only when the pool has a supply.
                    x != null && x.signum() > 0 && p.lpSupply.signum() > 0 ->
                        Body(tr(R.string.liquidity_you_get_about_x_lp_tokens_2, p.lpFor(x).short()))
                }
            } else {
                PlainField(tr(R.string.liquidity_x_to_add, side.label()), amount, decimal = true) { amount = it }
                // Holding none of the chosen token also counts as too much.
                tooMuch = held(side).signum() <= 0 || (x != null && x > held(side))
                if (held(side).signum() <= 0) Notice(tr(R.string.liquidity_x_doesn_t_hold_x_yet, w.name, side.label()), Tone.WARN)
                else if (tooMuch) Problem(tr(R.string.liquidity_that_s_more_than_your_x, side.label()))
            }
            1 -> {
                // With no LP tokens there is nothing to take out, so the page ends on a notice
                // with no Review button.
                if (lp.signum() == 0) { Notice(tr(R.string.liquidity_x_has_nothing_in_this_pool, w.name)); return@Page }
                if (single == 0) CheckLine(tr(R.string.liquidity_all_of_them), all) { all = it }
                if (!(single == 0 && all)) PlainField(if (single == 0) tr(R.string.liquidity_lp_tokens_to_return) else tr(R.string.liquidity_x_to_get, side.label()),
                    amount, decimal = true) { amount = it }
                // The limit is the LP balance for both tokens. For one token it is
                // singleWithdrawAmount of the wallet's LP for that side, and "all" skips the
                // check.
                tooMuch = !(single == 0 && all) && x != null && x > (if (single == 0) lp else p.singleWithdrawAmount(side, lp))
                if (tooMuch) Problem(tr(R.string.liquidity_that_s_more_than_your_share))
            }
            else -> {
                // Only holders of LP tokens can vote, so the tab stops here for everyone else.
                if (lp.signum() == 0) { Notice(tr(R.string.liquidity_only_people_in_the_pool_can)); return@Page }
                Body(tr(R.string.liquidity_the_fee_becomes_the_weighted_average))
                SectionTitle(tr(R.string.liquidity_votes_x_of_x, p.votes.size, Liquidity.MAX_VOTES))
                // Example: 0.50 shows as "0.5%".
                fun pct(d: Double) = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString() + "%"
                Details(listOf(Detail(tr(R.string.liquidity_fee_now), pct(p.feePct), strong = true)) + p.votes.map { v ->
                    Detail(if (v.account == w.address) tr(R.string.liquidity_x_you, shortAddress(v.account)) else shortAddress(v.account),
                        pct(v.feePct), sub = tr(R.string.liquidity_weight_x, pct(v.weightPct)))
                })
                val mine = p.votes.firstOrNull { it.account == w.address }
                when {
                    mine != null -> Body(tr(R.string.liquidity_your_vote_now_x_voting_again, pct(mine.feePct)))
                    // A new vote only gets in by outweighing the smallest one.
                    p.votes.size >= Liquidity.MAX_VOTES -> Notice(tr(R.string.liquidity_all_x_vote_places_are_taken, Liquidity.MAX_VOTES), Tone.WARN)
                }
                // The vote shares the `amount` field with the other tabs; ready requires it to be
                // between 0 and 1.
                PlainField(tr(R.string.liquidity_your_vote_0_to_1), amount, decimal = true, suffix = "%") { amount = it }
            }
        }
        // Taking out all needs no amount, a vote of exactly 0 is allowed, and every other case
        // needs positive amounts.
        val ready = !tooMuch && when {
            tab == 1 && single == 0 && all -> true
            tab == 2 -> x != null && x.toDouble() in 0.0..1.0
            tab == 0 && single == 0 -> x != null && x.signum() > 0 && y != null && y.signum() > 0
            else -> x != null && x.signum() > 0
        }
        if (!review) {
            Primary(tr(R.string.label_review), ready) { review = true }
            return@Page
        }
        // Label and builder come from the current tab, token choice and all flag. The `!!` relies
        // on the amounts that ready checked before Review was tapped.
        val (label, build) = when (tab) {
            0 -> tr(R.string.liquidity_adding_to_the_pool) to
                if (single == 0) suspend { depositLiquidity(w, p, x!!, y!!) } else suspend { depositSingleLiquidity(w, p, side, x!!) }
            1 -> tr(R.string.liquidity_taking_out_of_the_pool) to
                if (single == 0) suspend { withdrawLiquidity(w, p, if (all) lp else x!!, all) } else suspend { withdrawSingleLiquidity(w, p, side, x!!) }
            else -> tr(R.string.label_voting) to suspend { voteLiquidity(w, p, x!!.toDouble()) }
        }
        when (tab) {
            0 -> Body(if (single == 0) tr(R.string.liquidity_add_x_x_and_about_x, x!!.toPlainString(), p.a.label(), "${y!!.toPlainString()} ${p.b.label()}")
                else tr(R.string.liquidity_you_get_about_x_lp_tokens, p.singleDepositLp(side, x!!).short()))
            1 -> if (single == 0) {
                // The payout is the share for the LP being returned, which is the whole balance
                // when all is set.
                val (ra, rb) = p.share(if (all) lp else x!!)
                Body(tr(R.string.liquidity_take_x_x_and_x_x, ra.short(), p.a.label(), rb.short(), p.b.label()))
            } else Body(tr(R.string.liquidity_you_return_about) + " " + tr(R.string.liquidity_x_lp_tokens, p.singleWithdrawLp(side, x!!).short()))
            else -> Body(tr(R.string.liquidity_vote_for_a_x_fee_on, "${x!!.toPlainString()}%"))
        }
        // The button reads Vote on the fee tab and Approve otherwise. On failure, SignAndRun's
        // text is shown instead of the tab's success message.
        SignAndRun(vault, id, if (tab == 2) tr(R.string.label_vote) else tr(R.string.label_approve), listOf(label to build)) { ok, text ->
            result = ok to if (!ok) text else when (tab) {
                0 -> tr(R.string.liquidity_added_your_lp_tokens_show_up)
                1 -> tr(R.string.label_succeeded)
                else -> tr(R.string.liquidity_voted_for_x_the_pool_s, "${x!!.toPlainString()}%")
            }
        }
    }
}
