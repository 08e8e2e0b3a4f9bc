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
import xts.node.AccountState
import xts.node.NodeError
import xts.node.PoolAsset
import xts.tx.Liquidity
import xts.tx.Pool
import xts.vault.Vault

private fun PoolAsset.label() = if (issuer == null) "XRP" else code
private fun BigDecimal.short() = round(MathContext(8)).stripTrailingZeros().toPlainString()

/** Starts an AMM pool for [a] and [b]: both opening amounts and the trading fee; the ledger charges one owner reserve. */
@Composable
fun CreatePoolScreen(vault: Vault, id: String, a: PoolAsset, b: PoolAsset, onBack: () -> Unit) {
    val w = remember(id) { vault.wallet(id) }
    var state by remember { mutableStateOf<AccountState.Active?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var exists by remember { mutableStateOf<Boolean?>(null) }
    var amountA by remember { mutableStateOf("") }
    var amountB by remember { mutableStateOf("") }
    var fee by remember { mutableStateOf("0.5") }
    var review by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    LaunchedEffect(Chain.generation) {
        try {
            state = withContext(Dispatchers.IO) { Chain.reader!!.read(w.address) } as? AccountState.Active
            exists = try {
                withContext(Dispatchers.IO) { requestLedgerEntry(a, b) }
                true
            } catch (e: NodeError) {
                if (e.code != "entryNotFound") throw e
                false
            }
        } catch (e: Exception) {
            problem = tr(R.string.createpool_can_t_read_x_right_now, w.name, e.message)
        }
    }
    Page(tr(R.string.createpool_start_a_pool), { if (review) review = false else onBack() }, subtitle = w.name) {
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            Primary(tr(R.string.label_done)) { onBack() }
            return@Page
        }
        Problem(problem)
        val s = state
        if (exists == null || s == null) {
            if (problem == null) Busy(tr(R.string.createpool_reading_x, w.name))
            return@Page
        }
        if (exists == true) { Notice(tr(R.string.createpool_someone_started_this_pool_a_moment), Tone.WARN); return@Page }
        val feeDrops = s.reserve.perObjectDrops
        val x = amountA.toBigDecimalOrNull()
        val y = amountB.toBigDecimalOrNull()
        val pct = fee.toDoubleOrNull()
        if (review && x != null && y != null && pct != null) {
            Headline(tr(R.string.createpool_start_a_x_x_pool_with, a.label(), b.label()))
            Details(listOf(
                Detail(tr(R.string.createpool_you_put_in), "${x.toPlainString()} ${a.label()} + ${y.toPlainString()} ${b.label()}", strong = true),
                Detail(tr(R.string.createpool_starting_price), "1 ${a.label()} = ${y.divide(x, MathContext(8)).toPlainString()} ${b.label()}"),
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
        PlainField(tr(R.string.createpool_x_to_put_in, b.label()), amountB, decimal = true) { amountB = it }
        PlainField(tr(R.string.createpool_pool_fee), fee, decimal = true, suffix = "%") { fee = it }
        val ok = x != null && y != null && x.signum() > 0 && y.signum() > 0 && pct != null && pct in 0.0..1.0
        Primary(tr(R.string.label_review), ok) { review = true }
    }
}

/** One pool: add both or one token, take out both, one or all, or vote on the fee; shows reserves and the share held. */
@Composable
fun LiquidityScreen(vault: Vault, id: String, ammAccount: String, remove: Boolean, onBack: () -> Unit) {
    val w = remember(id) { vault.wallet(id) }
    var pool by remember { mutableStateOf<Pool?>(null) }
    var lp by remember { mutableStateOf(BigDecimal.ZERO) }
    var problem by remember { mutableStateOf<String?>(null) }
    // 0 add, 1 take out, 2 vote
    var tab by remember { mutableStateOf(if (remove) 1 else 0) }
    var single by remember { mutableStateOf(0) }
    var amount by remember { mutableStateOf("") }
    var all by remember { mutableStateOf(false) }
    var review by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(Chain.generation, reload) {
        try {
            val p = withContext(Dispatchers.IO) { fetchPool(ammAccount) }
            val s = withContext(Dispatchers.IO) { Chain.reader!!.read(w.address) } as? AccountState.Active
            lp = s?.tokens?.firstOrNull { it.issuer == ammAccount }?.balance?.let { BigDecimal(it) } ?: BigDecimal.ZERO
            pool = p
        } catch (e: Exception) {
            problem = tr(R.string.liquidity_can_t_read_the_pool_right) + ": " + e.message
        }
    }
    Page(tr(R.string.label_pools), { if (review) review = false else onBack() }, subtitle = w.name) {
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            Primary(tr(R.string.label_done)) { result = null; review = false; amount = ""; reload++ }
            return@Page
        }
        Problem(problem)
        val p = pool ?: run { if (problem == null) Busy(tr(R.string.liquidity_reading_the_pool)); return@Page }
        val (mineA, mineB) = if (lp.signum() > 0 && p.lpSupply.signum() > 0) p.share(lp) else BigDecimal.ZERO to BigDecimal.ZERO
        Details(listOf(
            Detail(tr(R.string.liquidity_pool_x_x_x_x_fee, p.a.label(), p.b.label(), p.reserveA.short(), p.reserveB.short()), "${p.feePct}%"),
            Detail(tr(R.string.liquidity_your_share), tr(R.string.liquidity_x_lp_tokens, lp.short()),
                sub = "${mineA.short()} ${p.a.label()} + ${mineB.short()} ${p.b.label()}"),
        ))
        Segmented(listOf(tr(R.string.liquidity_add_to_pool), tr(R.string.liquidity_take_out), tr(R.string.liquidity_fee_vote)), tab) {
            tab = it; review = false; amount = ""
        }
        val side = if (single == 1) p.a else p.b
        val x = amount.toBigDecimalOrNull()
        if (tab < 2) Segmented(listOf(tr(R.string.liquidity_both_tokens), tr(R.string.liquidity_one_token) + " " + p.a.label(),
            tr(R.string.liquidity_one_token) + " " + p.b.label()), single) { single = it }
        when (tab) {
            0 -> PlainField(if (single == 0) tr(R.string.liquidity_x_to_add, p.a.label()) else tr(R.string.liquidity_x_to_add, side.label()),
                amount, decimal = true) { amount = it }
            1 -> {
                if (lp.signum() == 0) { Notice(tr(R.string.liquidity_x_has_nothing_in_this_pool, w.name)); return@Page }
                if (single == 0) CheckLine(tr(R.string.liquidity_all_of_them), all) { all = it }
                if (!(single == 0 && all)) PlainField(if (single == 0) tr(R.string.liquidity_lp_tokens_to_return) else tr(R.string.liquidity_x_to_get, side.label()),
                    amount, decimal = true) { amount = it }
            }
            else -> {
                if (lp.signum() == 0) { Notice(tr(R.string.liquidity_only_people_in_the_pool_can)); return@Page }
                Body(tr(R.string.liquidity_the_fee_becomes_the_weighted_average))
                PlainField(tr(R.string.liquidity_your_vote_0_to_1), amount, decimal = true, suffix = "%") { amount = it }
            }
        }
        val ready = when {
            tab == 1 && single == 0 && all -> true
            tab == 2 -> x != null && x.toDouble() in 0.0..1.0
            else -> x != null && x.signum() > 0
        }
        if (!review) {
            Primary(tr(R.string.label_review), ready) { review = true }
            return@Page
        }
        val (label, build) = when (tab) {
            0 -> tr(R.string.liquidity_adding_to_the_pool) to
                if (single == 0) suspend { depositLiquidity(w, p, x!!, p.matchB(x)) } else suspend { depositSingleLiquidity(w, p, side, x!!) }
            1 -> tr(R.string.liquidity_taking_out_of_the_pool) to
                if (single == 0) suspend { withdrawLiquidity(w, p, if (all) lp else x!!, all) } else suspend { withdrawSingleLiquidity(w, p, side, x!!) }
            else -> tr(R.string.label_voting) to suspend { voteLiquidity(w, p, x!!.toDouble()) }
        }
        when (tab) {
            0 -> Body(if (single == 0) tr(R.string.liquidity_add_x_x_and_about_x, x!!.toPlainString(), p.a.label(), "${p.matchB(x).short()} ${p.b.label()}")
                else tr(R.string.liquidity_you_get_about_x_lp_tokens, p.singleDepositLp(side, x!!).short()))
            1 -> if (single == 0) {
                val (ra, rb) = p.share(if (all) lp else x!!)
                Body(tr(R.string.liquidity_take_x_x_and_x_x, ra.short(), p.a.label(), rb.short(), p.b.label()))
            } else Body(tr(R.string.liquidity_you_return_about) + " " + p.singleWithdrawLp(side, x!!).short())
            else -> Body(tr(R.string.liquidity_vote_for_a_x_fee_on, "${x!!.toPlainString()}%"))
        }
        SignAndRun(vault, id, if (tab == 2) tr(R.string.label_vote) else tr(R.string.label_approve), listOf(label to build)) { ok, text ->
            result = ok to if (!ok) text else when (tab) {
                0 -> tr(R.string.liquidity_added_your_lp_tokens_show_up)
                1 -> tr(R.string.label_succeeded)
                else -> tr(R.string.liquidity_voted_for_x_the_pool_s, "${x!!.toPlainString()}%")
            }
        }
    }
}
