package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import xts.app.askDonationCoroutine
import xts.app.feeTokenPayment
import xts.app.loadTokenStateCoroutine
import xts.app.removeTokenWithRippleCoroutine
import xts.app.tokenPaymentCoroutine
import xts.node.AccountState
import xts.node.Accounts
import xts.node.NodeOffline
import xts.node.Network
import xts.node.PoolAsset
import xts.node.Token
import xts.tx.IssuerInfo
import xts.tx.Outcome
import xts.tx.TokenReader
import xts.tx.Tokens
import xts.vault.Vault

/** One trust line: balance, issuer facts, and send, swap, return-and-remove, donate-and-remove or remove. */
@Composable
fun TokenScreen(
    vault: Vault, id: String, currency: String, issuer: String, onBack: () -> Unit,
    onSend: () -> Unit, onSwap: () -> Unit,
) {
    val w = remember(id) { vault.wallet(id) }
    val token = remember { mutableStateOf<Token?>(null) }
    val info = remember { mutableStateOf<IssuerInfo?>(null) }
    val ripple = remember { mutableStateOf(false) }
    // the reserve one trust line holds back, in drops, as server_info gives it
    var perLine by remember { mutableStateOf<Long?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // which action is being signed: "return", "donate" or "remove"
    var doing by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    LaunchedEffect(Chain.generation) {
        try {
            withContext(Dispatchers.IO) {
                loadTokenStateCoroutine(w, issuer, currency, token, info, ripple)
                perLine = Chain.reader!!.reserve().perObjectDrops
            }
            token.value?.let { t -> if (t.balance.toDouble() > 0) askDonationCoroutine(t) }
            problem = null
        } catch (e: Exception) {
            problem = tr(R.string.token_can_t_read_the_token_right) + ": " + e.message
        }
        loaded = true
    }
    val t = token.value
    val name = t?.name ?: currency
    Page(name, onBack, subtitle = w.name) {
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            Primary(tr(R.string.label_done)) { onBack() }
            return@Page
        }
        Problem(problem)
        if (!loaded) { Busy(tr(R.string.token_reading_tokens)); return@Page }
        if (t == null) { Notice(tr(R.string.token_xts_doesn_t_hold_this_token)); return@Page }
        val i = info.value
        val fee = i?.let { "${it.transferFeePercent}%" }
        val reserve = perLine?.let { "${Accounts.formatXrp(it)} XRP" }
        Details(listOfNotNull(
            Detail(tr(R.string.label_balance), "${t.balance} $name", strong = true),
            Detail(tr(R.string.token_issuer_address), shortAddress(issuer), copy = issuer),
            // The Domain is what the issuer set on its own account; nothing checks it against the site.
            i?.domain?.let { Detail(tr(R.string.token_issuer_s_website), tr(R.string.token_x_not_verified, it)) },
            fee?.let { Detail(tr(R.string.token_transfer_fee), tr(R.string.token_x_between_holders, it)) },
            Detail(tr(R.string.token_trust_limit), t.limit),
            reserve?.let { Detail(tr(R.string.token_reserve_held_back), it) },
        ))
        if (i?.globalFreeze == true) Notice(tr(R.string.token_the_issuer_has_frozen_this_token), Tone.WARN)
        if (i != null && !i.defaultRipple) Notice(tr(R.string.token_this_issuer_hasn_t_enabled_transfers), Tone.WARN)
        else if (i != null && i.transferRatePpb > 1_000_000_000L) Notice(tr(R.string.token_the_issuer_charges_x_on_every, fee))
        val empty = t.balance.toDouble() == 0.0
        val collector = Donations.receiverFor(t)
        val action = doing
        if (action != null) {
            // The line goes back to its default state only with No Ripple as the wallet's DefaultRipple has it.
            val remove = tr(R.string.token_removing_the_token) to suspend { tokenScreenRemoveAction(w, currency, issuer, ripple) as JsonObject }
            val steps = when (action) {
                "return" -> listOf(tr(R.string.token_returning_the_tokens_to_the_issuer) to suspend { feeTokenPayment(w, t) }, remove)
                "donate" -> listOf(tr(R.string.token_donating_to_xts) to suspend {
                    tokenPaymentCoroutine(w, currency, issuer, t, collector) as JsonObject }, remove)
                else -> listOf(remove)
            }
            when (action) {
                "return" -> {
                    SectionTitle(tr(R.string.token_burn_send_back_to_the_issuer))
                    Body(tr(R.string.token_sends_the_x_x_back_to, t.balance, name))
                }
                "donate" -> {
                    Body(tr(R.string.token_donated_dust_is_collected_and_sold))
                    Body(tr(R.string.token_xts_charges_no_transaction_fees_donated))
                    if (i != null && i.transferRatePpb > 1_000_000_000L) Body(tr(R.string.token_the_issuer_s_transfer_fee_comes))
                }
            }
            val label = when (action) {
                "return" -> tr(R.string.token_burn_x_remove, name)
                "donate" -> tr(R.string.token_donate_x_remove, name)
                else -> tr(R.string.token_remove_x, name)
            }
            SignAndRun(vault, id, label, steps) { ok, text ->
                result = ok to when {
                    !ok -> text
                    action == "donate" -> tr(R.string.token_thank_you_donated_to_xts_and)
                    else -> tr(R.string.token_removed_the_reserve_it_held_is)
                }
            }
            // Swapping the balance away is the other way to empty the line.
            if (action != "remove") Secondary(tr(R.string.token_swap_x_x, t.balance, name)) { onSwap() }
            Secondary(tr(R.string.label_cancel)) { doing = null }
            return@Page
        }
        if (!empty) {
            reserve?.let { Body(tr(R.string.token_while_you_have_this_token_x, it)) }
            Body(tr(R.string.token_to_remove_x_the_balance_must, name))
            Primary(tr(R.string.token_send_x, name)) { onSend() }
            Secondary(tr(R.string.token_swap_x, name)) { onSwap() }
            Secondary(tr(R.string.token_return_and_remove)) { doing = "return" }
            when {
                collector != null -> Secondary(tr(R.string.token_donate_and_remove)) { doing = "donate" }
                Chain.network != Network.MAINNET -> Body(tr(R.string.token_donations_work_on_mainnet_only))
                Donations.isChecking(t) -> Busy(tr(R.string.token_checking_whether_xts_can_take_it))
                else -> Donations.whyNot(t)?.let { Body(it) }
            }
        } else {
            reserve?.let { Body(tr(R.string.token_removing_x_frees_0_2_xrp, name, it)) }
            Primary(tr(R.string.token_remove_token)) { doing = "remove" }
        }
    }
}

/** Adds a trust line: a currency code and an issuer, checked on the ledger, then a TrustSet. */
@Composable
fun AddTokenScreen(vault: Vault, id: String, onBack: () -> Unit) {
    val w = remember(id) { vault.wallet(id) }
    var code by remember { mutableStateOf("") }
    var issuer by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    var asset by remember { mutableStateOf<PoolAsset?>(null) }
    var info by remember { mutableStateOf<IssuerInfo?>(null) }
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    LaunchedEffect(checking) {
        if (!checking) return@LaunchedEffect
        problem = try {
            val cur = Tokens.currencyCode(code.trim())
            val i = withContext(Dispatchers.IO) { TokenReader(Chain.node!!).issuer(issuer.trim()) }
            val s = withContext(Dispatchers.IO) { Chain.reader!!.read(w.address) } as? AccountState.Active
            when {
                issuer.trim() == w.address -> tr(R.string.token_a_wallet_can_t_hold_its)
                !i.exists -> tr(R.string.token_that_issuer_address_doesn_t_exist)
                s != null && s.tokens.any { it.code == cur && it.issuer == issuer.trim() } -> tr(R.string.token_this_wallet_already_has_that_token)
                s == null -> tr(R.string.token_this_wallet_isn_t_activated_yet)
                // The new line is one more object the account's reserve must cover.
                s.availableDrops < s.reserve.perObjectDrops -> tr(R.string.token_not_enough_xrp_adding_a_token)
                else -> { info = i; asset = PoolAsset(cur, issuer.trim()); null }
            }
        } catch (e: Exception) {
            e.message ?: tr(R.string.token_that_isn_t_a_valid_issuer)
        }
        checking = false
    }
    Page(tr(R.string.token_add_a_token), onBack, subtitle = w.name) {
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            Primary(tr(R.string.label_done)) { onBack() }
            return@Page
        }
        Body(tr(R.string.token_a_token_is_issued_by_an))
        val a = asset
        if (a != null) {
            Headline(tr(R.string.token_allow_x_to_hold_x, w.name, code.trim()))
            if (info?.requireAuth == true) Notice(tr(R.string.token_the_issuer_must_approve_each_holder), Tone.WARN)
            Details(listOf(Detail(tr(R.string.label_token), code.trim(), strong = true),
                Detail(tr(R.string.token_issuer_address), shortAddress(a.issuer!!))))
            SignAndRun(vault, id, tr(R.string.label_add),
                listOf(tr(R.string.token_adding_the_token) to suspend { addToken(w, a) })) { ok, text ->
                result = ok to if (ok) tr(R.string.token_added_you_can_now_receive_x, code.trim()) else text
            }
            Secondary(tr(R.string.label_back)) { asset = null }
            return@Page
        }
        PlainField(tr(R.string.token_token_code_e_g_usd_solo), code) { code = it }
        PlainField(tr(R.string.token_issuer_address), issuer, monospace = true) { issuer = it }
        Problem(problem)
        if (checking) Busy(tr(R.string.token_checking_the_issuer))
        else Primary(tr(R.string.label_next), code.isNotBlank() && issuer.isNotBlank()) { checking = true }
    }
}

/**
 * Removes several trust lines at once; a line with a balance is donated first when XTS can take it, or sent back to its issuer
 * when the donation service refuses it.
 */
@Composable
fun CleanupScreen(vault: Vault, id: String, onBack: () -> Unit) {
    val w = remember(id) { vault.wallet(id) }
    var tokens by remember { mutableStateOf<List<Token>?>(null) }
    // the reserve each trust line holds back, in drops
    var perLine by remember { mutableStateOf(0L) }
    val ripple = remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val ticked = remember { mutableStateListOf<Token>() }
    var signing by remember { mutableStateOf(false) }
    // the line whose transactions are on their way to the ledger, and what the failing one ended in
    var line by remember { mutableStateOf<String?>(null) }
    val failure = remember { mutableStateOf<Any?>(null) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    LaunchedEffect(Chain.generation) {
        try {
            val s = withContext(Dispatchers.IO) { Chain.reader!!.read(w.address) }
            tokens = (s as? AccountState.Active)?.tokens?.filter { !it.isLp }.orEmpty()
            perLine = (s as? AccountState.Active)?.reserve?.perObjectDrops ?: 0L
            ripple.value = withContext(Dispatchers.IO) { TokenReader(Chain.node!!).defaultRipple(w.address) }
            Donations.refresh()
            tokens!!.filter { it.balance.toDouble() > 0 }.forEach { askDonationCoroutine(it) }
            problem = null
        } catch (e: Exception) {
            problem = tr(R.string.token_can_t_read_the_tokens_right) + ": " + e.message
        }
    }
    Page(tr(R.string.token_token_clean_up), onBack, subtitle = w.name) {
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            Primary(tr(R.string.label_done)) { onBack() }
            return@Page
        }
        Problem(problem)
        val all = tokens ?: run { if (problem == null) Busy(tr(R.string.token_reading_tokens)); return@Page }
        if (all.isEmpty()) { Notice(tr(R.string.token_this_wallet_has_no_tokens)); return@Page }
        val held = all.filter { it.balance.toDouble() > 0 }
        // A line with a balance goes once XTS takes its leftovers, or once the service has refused them: then back to the issuer.
        val refused = held.filter { Donations.receiverFor(it) == null && Donations.whyNot(it) != null }
        val removable = all.filter { it.balance.toDouble() == 0.0 || Donations.receiverFor(it) != null }
        if (signing) {
            val steps = ticked.flatMap { t ->
                val collector = Donations.receiverFor(t)
                val leftovers = when {
                    t.balance.toDouble() == 0.0 -> emptyList()
                    collector != null -> listOf(tr(R.string.token_donating_x, t.name) to suspend {
                        line = t.name; tokenPaymentCoroutine(w, t.code, t.issuer, t, collector) as JsonObject })
                    else -> listOf(tr(R.string.token_returning_x, t.name) to suspend { line = t.name; feeTokenPayment(w, t) })
                }
                leftovers + (tr(R.string.token_removing_x, t.name) to suspend {
                    line = t.name; removeTokenWithRippleCoroutine(w, t.code, t.issuer, ripple) as JsonObject })
            }
            Body(tr(R.string.token_x_transactions_each_with_a_tiny, steps.size.toString()))
            line?.let { Body(tr(R.string.token_x_waiting_for_the_ledger, it)) }
            SignAndRun(vault, id, tr(R.string.label_clean_up), steps, failure) { ok, text ->
                val donated = ticked.any { it.balance.toDouble() > 0 && Donations.receiverFor(it) != null }
                val x = line ?: ""
                result = ok to when {
                    ok && donated -> tr(R.string.token_done_the_reserve_those_tokens_held) + " " + tr(R.string.token_thank_you_donated_to_xts_and)
                    ok -> tr(R.string.token_done_the_reserve_those_tokens_held)
                    else -> when (failure.value) {
                        is Outcome.Rejected -> tr(R.string.token_x_the_network_refused_it_so, x) + " " + text
                        Outcome.Expired -> tr(R.string.token_x_didn_t_make_it_into, x)
                        Outcome.Unknown -> tr(R.string.token_x_no_final_answer_yet_check, x)
                        // it may have been sent before the drop
                        is NodeOffline -> tr(R.string.token_the_connection_dropped_check_history_before)
                        else -> tr(R.string.token_x_failed_on_the_ledger_x, x, text)
                    }
                }
            }
            Secondary(tr(R.string.label_cancel)) { signing = false; line = null }
            return@Page
        }
        Body(tr(R.string.token_remove_several_tokens_at_once_token))
        Details(listOf(Detail(tr(R.string.token_reserve_used), "${Accounts.formatXrp(all.size * perLine)} XRP")))
        Body(tr(R.string.token_tick_the_tokens_to_remove_each))
        for (t in removable) {
            CheckLine("${t.name} ${t.balance} · ${shortAddress(t.issuer)}", t in ticked) { on -> if (on) ticked.add(t) else ticked.remove(t) }
        }
        if (held.isNotEmpty()) Body(tr(R.string.token_some_still_hold_a_little_what))
        if (refused.isNotEmpty()) {
            SectionTitle(tr(R.string.token_burn_send_back_to_the_issuers))
            Body(tr(R.string.token_sends_the_leftovers_back_to_each))
            for (t in refused) {
                CheckLine("${t.name} ${t.balance} · ${Donations.whyNot(t)}", t in ticked) { on -> if (on) ticked.add(t) else ticked.remove(t) }
            }
        }
        val kept = all - removable.toSet() - refused.toSet()
        if (kept.isNotEmpty()) {
            SectionTitle(tr(R.string.token_tokens_xts_can_t_accept_yet))
            when {
                Chain.network != Network.MAINNET -> Body(tr(R.string.token_donations_work_on_mainnet_only))
                kept.any { Donations.isChecking(it) } -> Busy(tr(R.string.token_checking_whether_xts_can_take_them))
                // No collector holds a line for them (Donation.receiver), and the service has given no verdict.
                kept.size == held.size -> Body(tr(R.string.token_xts_can_t_accept_any_of) + " " + tr(R.string.token_it_doesn_t_hold_them))
                else -> Body(tr(R.string.token_it_doesn_t_hold_them))
            }
            for (t in kept) Body("${t.name} ${t.balance}")
        }
        if (ticked.isNotEmpty()) Body(tr(R.string.token_removing_x_frees_0_2_xrp_2, ticked.joinToString { it.name },
            "${Accounts.formatXrp(ticked.size * perLine)} XRP"))
        Primary(tr(R.string.label_clean_up), ticked.isNotEmpty()) { signing = true }
    }
}
