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
import xts.app.donationPayment
import xts.app.loadTokenStateCoroutine
import xts.app.removeTokenCoroutine
import xts.node.AccountState
import xts.node.PoolAsset
import xts.node.Token
import xts.tx.IssuerInfo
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
    var problem by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // which action is being signed: "return", "donate" or "remove"
    var doing by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    LaunchedEffect(Chain.generation) {
        try {
            withContext(Dispatchers.IO) { loadTokenStateCoroutine(w, issuer, currency, token, info, ripple) }
            token.value?.let { t -> if (t.balance.toDouble() > 0) askDonationCoroutine(t) }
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
        Details(listOfNotNull(
            Detail(tr(R.string.label_balance), "${t.balance} $name", strong = true),
            Detail(tr(R.string.token_issuer_address), shortAddress(issuer), copy = issuer),
            i?.domain?.let { Detail(tr(R.string.token_issuer_s_website), it) },
            i?.let { Detail(tr(R.string.token_transfer_fee), "${it.transferFeePercent}%") },
            Detail(tr(R.string.token_trust_limit), t.limit),
        ))
        if (i?.globalFreeze == true) Notice(tr(R.string.token_the_issuer_has_frozen_this_token), Tone.WARN)
        val empty = t.balance.toDouble() == 0.0
        val collector = Donations.receiverFor(t)
        val action = doing
        if (action != null) {
            val remove = tr(R.string.token_removing_the_token) to suspend { removeTokenCoroutine(w, currency, issuer, ripple) as JsonObject }
            val steps = when (action) {
                "return" -> listOf(tr(R.string.token_returning_the_tokens_to_the_issuer) to suspend {
                    tokenScreenPaymentAction(w, issuer, currency, t) as JsonObject }, remove)
                "donate" -> listOf(tr(R.string.token_donating_to_xts) to suspend { donationPayment(w, t) }, remove)
                else -> listOf(remove)
            }
            SignAndRun(vault, id, tr(R.string.token_remove_x, name), steps) { ok, text ->
                result = ok to if (ok) tr(R.string.token_removed_the_reserve_it_held_is) else text
            }
            Secondary(tr(R.string.label_cancel)) { doing = null }
            return@Page
        }
        if (!empty) {
            Primary(tr(R.string.token_send_x, name)) { onSend() }
            Secondary(tr(R.string.token_swap_x, name)) { onSwap() }
            Secondary(tr(R.string.token_return_and_remove)) { doing = "return" }
            if (collector != null) Secondary(tr(R.string.token_donate_and_remove)) { doing = "donate" }
            else Donations.whyNot(t)?.let { Body(it) }
        } else {
            Body(tr(R.string.token_removing_x_frees_0_2_xrp, name))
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
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    LaunchedEffect(checking) {
        if (!checking) return@LaunchedEffect
        problem = try {
            val cur = Tokens.currencyCode(code.trim())
            val i = withContext(Dispatchers.IO) { TokenReader(Chain.node!!).issuer(issuer.trim()) }
            when {
                issuer.trim() == w.address -> tr(R.string.token_a_wallet_can_t_hold_its)
                !i.exists -> tr(R.string.token_that_issuer_address_doesn_t_exist)
                else -> { asset = PoolAsset(cur, issuer.trim()); null }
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

/** Removes several trust lines at once; a line with a balance is donated first when XTS can take it. */
@Composable
fun CleanupScreen(vault: Vault, id: String, onBack: () -> Unit) {
    val w = remember(id) { vault.wallet(id) }
    var tokens by remember { mutableStateOf<List<Token>?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    val ticked = remember { mutableStateListOf<Token>() }
    var signing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    LaunchedEffect(Chain.generation) {
        try {
            val s = withContext(Dispatchers.IO) { Chain.reader!!.read(w.address) }
            tokens = (s as? AccountState.Active)?.tokens?.filter { !it.isLp }.orEmpty()
            Donations.refresh()
            tokens!!.filter { it.balance.toDouble() > 0 }.forEach { askDonationCoroutine(it) }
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
        // A line with a balance can only go if XTS takes its leftovers.
        val removable = all.filter { it.balance.toDouble() == 0.0 || Donations.receiverFor(it) != null }
        if (signing) {
            val steps = ticked.flatMap { t ->
                val donate = if (t.balance.toDouble() > 0) listOf(tr(R.string.token_donating_x, t.name) to suspend { donationPayment(w, t) }) else emptyList()
                donate + (tr(R.string.token_removing_x, t.name) to suspend { Tokens.remove(w.address, t.code, t.issuer, false) })
            }
            SignAndRun(vault, id, tr(R.string.label_clean_up), steps) { ok, text ->
                result = ok to if (ok) tr(R.string.token_done_the_reserve_those_tokens_held) else text
            }
            Secondary(tr(R.string.label_cancel)) { signing = false }
            return@Page
        }
        Body(tr(R.string.token_tick_the_tokens_to_remove_each))
        for (t in removable) {
            CheckLine("${t.name} ${t.balance} · ${shortAddress(t.issuer)}", t in ticked) { on -> if (on) ticked.add(t) else ticked.remove(t) }
        }
        val kept = all - removable.toSet()
        if (kept.isNotEmpty()) {
            SectionTitle(tr(R.string.token_tokens_xts_can_t_accept_yet))
            for (t in kept) Body("${t.name} ${t.balance}" + (Donations.whyNot(t)?.let { " · $it" } ?: ""))
        }
        Primary(tr(R.string.label_clean_up), ticked.isNotEmpty()) { signing = true }
    }
}
