/*
 * Shows the wallet's escrows and lets the user cancel one or create a new one. Account and escrow
 * data are read on the IO dispatcher through Escrows and Chain, and each built transaction is
 * handed to SignAndRun for signing. EscrowsScreen loads its list keyed on Chain.generation and a
 * reload counter, and hands the whole screen to CreateEscrow while creating is set; CreateEscrow's
 * callback bumps the counter when an escrow was made. CreateEscrow keeps every form field in
 * remembered state and rederives amounts, validity and time checks on each recomposition. It shows
 * the review-and-sign view only once all of those checks pass, and DateTimeRow converts between
 * Unix seconds and the platform date and time dialogs in the system time zone.
 */
package wallet.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import xts.node.AccountState
import xts.node.Accounts
import xts.node.Token
import xts.tx.Escrows
import xts.vault.AddressBook
import xts.vault.Vault

/**
 * Initialised once, when the file's top-level values are first used, so the pattern string is read
 * then and kept.
 */
private val WHEN = DateTimeFormatter.ofPattern(tr(R.string.escrows_d_mmm_yyyy_h_mm_a))

/** Current time in Unix seconds. */
private fun nowUnix(): Long = System.currentTimeMillis() / 1000

/**
 * Uses the system default zone at call time, so the same Unix value can read differently after the
 * device zone changes.
 */
fun whenText(unix: Long) = WHEN.format(Instant.ofEpochSecond(unix).atZone(ZoneId.systemDefault()))

/**
 * The wallet's escrows: the ones it locked and the ones coming to it, with a
 * cancel action once an escrow is past its cancel time, and a way into
 * [CreateEscrow].
 */
@Composable
fun EscrowsScreen(vault: Vault, book: AddressBook, id: String, onBack: () -> Unit) {
    // remember has no key here, so the wallet is read once and kept for as long as this screen
    // stays composed.
    val w = remember { vault.wallet(id) }
    // null means not loaded yet, which is what shows the spinner; an empty list means loaded with
    // no escrows.
    var list by remember { mutableStateOf<List<Escrows.Escrow>?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // the escrow being cancelled
    var selected by remember { mutableStateOf<Escrows.Escrow?>(null) }
    // While true, the whole screen is replaced by CreateEscrow.
    var creating by remember { mutableStateOf(false) }
    // (ok, message) of the last cancel
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // bumped after every successful change, to reload the list
    var reload by remember { mutableStateOf(0) }

    // Runs again whenever Chain.generation changes or reload is incremented, and the list already
    // shown stays until the new one arrives.
    LaunchedEffect(Chain.generation, reload) {
        // Cleared first so an old error doesn't hide the spinner or sit beside fresh data.
        problem = null
        try {
            // Chain.node!! throws when no node is set, and that lands in the catch below like any
            // read failure.
            list = withContext(Dispatchers.IO) { Escrows.list(Chain.node!!, w.address) }
        } catch (e: Exception) {
            // list keeps its previous value here, so a failed reload still shows the last escrows
            // that were read, under the problem text.
            problem = tr(R.string.escrows_can_t_read_x_s_escrows, w.name, e.message)
        }
    }

    // The early return below means nothing else is composed while creating. The callback passes
    // true only when an escrow was made, and only then is the list reloaded.
    if (creating) {
        CreateEscrow(vault, book, id) { changed ->
            creating = false
            if (changed) reload++
        }
        return
    }

    // a wallet of this vault or a contact by name, else the short address
    fun who(address: String): String =
        if (address != w.address)
            // A wallet of this vault wins over an address-book name for the same address.
            vault.wallets().firstOrNull { it.address == address }?.name
                ?: book.nameOf(address) ?: shortAddress(address)
        else w.name + " (itself)"

    Page(
        if (selected != null) tr(R.string.escrows_cancel_escrow) else "Escrows",
        {
            // Back leaves the cancel view only while no result is shown. Once a result is up, back
            // exits the screen, and Done is the way back to the list.
            if (selected != null && result == null) selected = null else onBack()
        },
        subtitle = w.name,
    ) {
        NetworkBadge()
        // A finished cancel replaces the rest of the page until Done, which clears result and
        // selected and reloads, whether the cancel succeeded or not.
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            Primary(tr(R.string.label_done)) {
                result = null
                selected = null
                reload++
            }
            return@Page
        }
        Problem(problem)

        // Copied to a local so the smart cast to non-null holds inside the lambdas below.
        val escrow = selected
        if (escrow != null) {
            Headline(tr(R.string.escrows_cancel_the_escrow_of_x_for, escrow.amount, who(escrow.destination)))
            // The cancelAfterUnix!! below relies on selected being set only from the row button
            // inside cancelAfterUnix?.let, so an escrow without a cancel time never reaches this
            // view.
            Details(
                listOf(
                    Detail(tr(R.string.escrows_goes_back_to), who(escrow.owner), strong = true),
                    Detail(
                        tr(R.string.escrows_cancel_time),
                        tr(R.string.escrows_passed_x, whenText(escrow.cancelAfterUnix!!)),
                    ),
                    Detail(tr(R.string.createpool_network_fee), tr(R.string.escrows_added_by_xts_a_tiny_amount)),
                )
            )
            Notice(tr(R.string.escrows_the_x_goes_back_to_x, escrow.amount, who(escrow.owner)))
            // Keyed on wallet and escrow, so SignAndRun gets the same suspend lambda across
            // recompositions until a different escrow is chosen.
            val cancel = remember(w, escrow) { suspend { Escrows.cancel(w.address, escrow) } }
            // On success the message is built here from the escrow; on failure, SignAndRun's text
            // is passed through unchanged.
            SignAndRun(
                vault, id, tr(R.string.escrows_cancel_escrow),
                listOf(tr(R.string.escrows_cancelling_the_escrow) to cancel),
            ) { ok, text ->
                result = ok to if (ok) tr(R.string.escrows_cancelled_x_is_back_with_x, escrow.amount, who(escrow.owner)) else text
            }
            // Clears only the selection, without a reload, so the list shows again as it was.
            Secondary(tr(R.string.escrows_keep_it)) { selected = null }
            return@Page
        }

        Primary(tr(R.string.escrows_lock_xrp_or_a_token)) { creating = true }
        val all = list
        // The spinner shows only while loading with no error. If the first load failed, the page
        // shows the problem and the create button but no list.
        if (all == null) {
            if (problem == null) Spinner(tr(R.string.escrows_reading_escrows))
            return@Page
        }
        // An escrow owned by this wallet and naming itself as destination lands only in mine,
        // because incoming excludes owner matches.
        val mine = all.filter { it.owner == w.address }
        val incoming = all.filter { it.owner != w.address && it.destination == w.address }
        // Tested on all rather than on both filters, so escrows that are neither owned by nor sent
        // to this wallet skip the empty message and leave only the closing note.
        if (all.isEmpty()) {
            Body(tr(R.string.escrows_x_has_no_escrows, w.name), muted, 14)
            return@Page
        }
        // One timestamp for every row, so all rows judge finish and cancel times against the same
        // instant; it only moves when the page recomposes.
        val now = nowUnix()

        @Composable
        fun Rows(items: List<Escrows.Escrow>) {
            Card {
                items.forEachIndexed { i, e ->
                    if (i > 0) HorizontalDivider(color = raised)
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                e.amount.toString(), Modifier.weight(1f), color = textC, fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                if (e.owner == w.address) tr(R.string.escrows_for_x, who(e.destination))
                                else tr(R.string.escrows_from_x, who(e.owner)),
                                color = soft, fontSize = 13.sp,
                            )
                        }
                        val finish = e.finishAfterUnix
                        // If there is a finish time and now has not passed it, the row shows the
                        // lock time; otherwise canFinish decides between the ready text and the
                        // past-cancel text. For example, finish=1000 with now=1000 still reads
                        // locked, and now=1001 falls through to canFinish.
                        val state = if (finish != null && now <= finish) tr(R.string.escrows_locked_until_x, whenText(finish))
                        else if (e.canFinish(now)) tr(R.string.escrows_ready_to_release_xrpltokenservices_com_releases)
                        else tr(R.string.escrows_past_its_cancel_time_it_can)
                        Body(
                            state + if (e.hasCondition) tr(R.string.escrows_also_needs_a_secret_to_release) else "",
                            muted, 13,
                        )
                        // Only escrows with a cancel time get a cancel line. canCancel is asked
                        // first; if it says no but the cancel time has passed, the warning shows
                        // instead of a button, and before that time the time itself is shown.
                        e.cancelAfterUnix?.let { cancelAt ->
                            if (e.canCancel(now)) {
                                // Setting selected switches the page to the cancel view above on
                                // the next recomposition.
                                TextButton(tr(R.string.escrows_cancel_it_back_to_x, who(e.owner)), Ico.close) { selected = e }
                            } else if (now > cancelAt) {
                                Body(tr(R.string.escrows_can_be_cancelled_but_its_creating), warn, 12)
                            } else {
                                Body(tr(R.string.escrows_can_be_cancelled_after_x, whenText(cancelAt)), muted, 12)
                            }
                        }
                    }
                }
            }
        }

        if (mine.isNotEmpty()) {
            SectionTitle(tr(R.string.escrows_locked_by_x, w.name))
            Rows(mine)
        }
        if (incoming.isNotEmpty()) {
            SectionTitle(tr(R.string.escrows_coming_to_x, w.name))
            Rows(incoming)
        }
        // Shown under both sections, including when neither section has rows.
        Body(tr(R.string.escrows_each_escrow_x_made_holds_0, w.name), muted, 12)
    }
}

/**
 * Lock XRP or a token in a new escrow: recipient, amount, release time and an
 * optional cancel time, then a review and the signing step. [onDone] gets
 * whether an escrow was made.
 */
@Composable
private fun CreateEscrow(vault: Vault, book: AddressBook, id: String, onDone: (Boolean) -> Unit) {
    val w = remember { vault.wallet(id) }
    // Starts as the wallet's own address, which the Myself chip also restores; the tag field stays
    // hidden while it is.
    var to by remember { mutableStateOf(w.address) }
    var tag by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // a week from now, rounded up to the next full hour
    var release by remember {
        val t = nowUnix() + 604800L
        // For example, now=1,000,000 gives t=1,604,800, and t/3600=445 by integer division. Adding
        // one and multiplying gives 1,605,600, the next hour boundary; a t already on a boundary
        // still moves a full hour on.
        mutableStateOf((t / 3600 + 1L) * 3600)
    }
    var canCancel by remember { mutableStateOf(false) }
    // Starts one week after the initial release and is used only while canCancel is on.
    var cancelAfter by remember { mutableStateOf(release + 604800L) }
    // null until the account is read. While null, the XRP over-balance check is skipped and no
    // available line is shown.
    var available by remember { mutableStateOf<Long?>(null) }
    // Used until the account read replaces it with the ledger's per-object reserve.
    var reserveStep by remember { mutableStateOf(200000L) }
    var reviewing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var picking by remember { mutableStateOf(false) }
    var held by remember { mutableStateOf<List<Token>>(emptyList()) }
    var lockToken by remember { mutableStateOf<Token?>(null) }
    var choosingToken by remember { mutableStateOf(false) }
    // The chosen token's issuer answer: null while checking or unknown, then true or false; review
    // needs true.
    var allowed by remember { mutableStateOf<Boolean?>(null) }
    var readProblem by remember { mutableStateOf<String?>(null) }
    // issuer address -> whether it allows token escrows
    val allowedBy = remember { mutableStateMapOf<String, Boolean>() }

    // Reruns on each Chain.generation change: it reads the account, then asks about every held
    // issuer not yet in allowedBy, so issuers already answered aren't asked again.
    LaunchedEffect(Chain.generation) {
        readProblem = null
        try {
            // An account that isn't Active leaves available, reserveStep and held as they were.
            val s = withContext(Dispatchers.IO) { Chain.reader!!.read(w.address) }
            (s as? AccountState.Active)?.let { a ->
                reserveStep = a.reserve.perObjectDrops
                // Holds back one more per-object reserve plus 10000 drops, floored at zero. For
                // example, 50,000,000 available with a 200,000 step gives 49,790,000.
                available = (a.availableDrops - a.reserve.perObjectDrops - 10000).coerceAtLeast(0L)
                // Keeps only non-LP tokens with a positive parsed balance; an unparsable balance
                // counts as zero and is dropped.
                held = a.tokens.filter { !it.isLp && (it.balance.toBigDecimalOrNull()?.signum() ?: 0) > 0 }
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled effect stops instead of recording the cancellation as a read
            // problem.
            throw e
        } catch (e: Exception) {
            // keep the defaults
            readProblem = e.message ?: e.toString()
        }
        // Also runs after a failed read, over whatever held contains at that point.
        for (issuer in held.map { it.issuer }.distinct()) {
            if (issuer !in allowedBy) {
                try {
                    val ok = withContext(Dispatchers.IO) { Escrows.issuerAllows(Chain.node!!, issuer) }
                    // A null answer leaves the issuer out of the map, so its tokens count as not
                    // blocked and it is asked again on the next run.
                    if (ok != null) allowedBy[issuer] = ok
                } catch (e: Exception) {
                    // unknown for now
                }
            }
        }
    }

    // Rechecked each time the chosen token changes; resetting to null first shows the spinner and
    // keeps review off until an answer arrives.
    LaunchedEffect(lockToken) {
        allowed = null
        val t = lockToken ?: return@LaunchedEffect
        // A failure, like a null answer, leaves allowed null, which keeps the checking spinner up
        // and the review button off.
        allowed = try {
            withContext(Dispatchers.IO) { Escrows.issuerAllows(Chain.node!!, t.issuer) }
        } catch (e: Exception) {
            null
        }
    }

    // The picker replaces the form. Choosing another wallet clears the tag, and choosing a contact
    // takes its stored tag when it has one.
    if (picking) {
        Page(tr(R.string.escrows_pick_who_it_s_for), { picking = false }, subtitle = w.name) {
            DestinationPicker(
                vault, book, id,
                { other ->
                    to = other.address
                    tag = ""
                    picking = false
                },
                { c ->
                    to = c.address
                    tag = c.tag?.toString() ?: ""
                    picking = false
                },
            )
        }
        return
    }

    val title = if (lockToken == null) tr(R.string.escrows_lock_xrp_in_an_escrow)
    else tr(R.string.escrows_lock_x_in_an_escrow, lockToken!!.name)
    Page(
        title,
        {
            // Back steps out of review first. Once a result shows, back exits with false, and Done
            // is what reports the outcome.
            if (reviewing && result == null) reviewing = false else onDone(false)
        },
        subtitle = w.name,
    ) {
        NetworkBadge()
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            // Done reports ok, so the escrow list reloads only after a successful lock.
            Primary(tr(R.string.label_done)) { onDone(ok) }
            return@Page
        }

        val token = lockToken
        // XRP: commas are stripped, the text is parsed as a Double that must be above zero, and
        // its string form is converted to drops. For a token this stays null.
        val drops = if (token == null) amount.replace(",", "").toDoubleOrNull()?.takeIf { it > 0.0 }
            ?.let { Accounts.xrpToDrops(it.toString()) } else null
        // Token amounts are parsed as BigDecimal without stripping commas, and zero or negative
        // values give null.
        val tokenAmount = if (token == null) null else amount.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
        // A missing or unparsable token balance counts as zero for the over-balance check.
        val balance = token?.balance?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // For example, token input 12.500 prints as 12.5, and 100 stays 100 rather than 1E+2
        // because of toPlainString.
        val shown = if (token == null) {
            drops?.let { Accounts.formatXrp(it) + " XRP" }
        } else {
            tokenAmount?.let {
                (if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros())
                    .toPlainString() + " " + token.name
            }
        }
        // XRP needs only a positive amount; a token also needs its issuer to have answered true.
        val ready = if (token == null) drops != null else tokenAmount != null && allowed == true
        val cancelAt = if (canCancel) cancelAfter else null
        // Release must be strictly in the future, and a set cancel time strictly after release, so
        // equal times fail.
        val timeProblem = if (release <= nowUnix()) tr(R.string.escrows_the_release_time_must_be_in)
        else if (cancelAt != null && cancelAt <= release) tr(R.string.escrows_the_cancel_time_must_be_after)
        else null
        val toName = if (to != w.address)
            vault.wallets().firstOrNull { it.address == to }?.name ?: book.nameOf(to) ?: shortAddress(to)
        else w.name + " (itself)"
        // A shape check only: r followed by 24 to 34 characters from that set. It says nothing of
        // whether the account exists.
        val valid = Regex("r[1-9A-HJ-NP-Za-km-z]{24,34}").matches(to)
        // XRP is compared in drops against available once that is known; a token amount is
        // compared against the parsed held balance.
        val tooMuch = if (token == null && drops != null && available != null && drops > available!!) {
            tr(R.string.escrows_that_s_more_than_the_x, Accounts.formatXrp(available!!))
        } else if (token != null && tokenAmount != null && tokenAmount > balance) {
            tr(R.string.escrows_that_s_more_than_the_x_2, token.balance, token.name, w.name)
        } else {
            null
        }

        // Every check is repeated here. If one fails while reviewing, for example when the release
        // time slips into the past, the form shows again with reviewing still true.
        if (reviewing && ready && shown != null && valid && tooMuch == null && timeProblem == null) {
            Headline(tr(R.string.escrows_lock_x_for_x_until_x, shown, toName, whenText(release)))
            Details(
                listOfNotNull(
                    Detail(tr(R.string.label_amount), shown, strong = true),
                    token?.let { Detail(tr(R.string.escrows_token_issuer), shortAddress(it.issuer), copy = it.issuer) },
                    Detail(tr(R.string.label_for), toName, copy = to),
                    tag.toLongOrNull()?.let { Detail(tr(R.string.escrows_destination_tag), it.toString(), mono = true) },
                    Detail(tr(R.string.escrows_can_be_released_from), whenText(release)),
                    Detail(
                        tr(R.string.escrows_can_be_cancelled),
                        cancelAt?.let { tr(R.string.escrows_after_x_back_to_x, whenText(it), w.name) }
                            ?: tr(R.string.escrows_never_it_can_only_be_released),
                    ),
                    Detail(
                        tr(R.string.label_reserve),
                        tr(R.string.escrows_x_xrp_of_x_s_xrp, Accounts.formatXrp(reserveStep), w.name),
                    ),
                    Detail(tr(R.string.createpool_network_fee), tr(R.string.escrows_added_by_xts_a_tiny_amount)),
                )
            )
            Notice(
                tr(R.string.escrows_locked_until_then_for_x_too, w.name, toName) +
                    if (token != null && to != w.address) tr(R.string.escrows_x_needs_to_hold_x_to, toName, token.name) else "",
                Tone.WARN,
            )
            // Remembered per token, wallet, drops, cancel time and token amount, so SignAndRun
            // sees a stable lambda while those stay the same.
            val lock = remember(token, w, drops, cancelAt, tokenAmount) {
                suspend {
                    // drops!! and tokenAmount!! hold because ready was required to get here.
                    // nowUnix() is read when the lambda runs, not when it is built.
                    if (token == null) Escrows.create(w.address, to, drops!!, release, cancelAt, tag.toLongOrNull(), nowUnix())
                    else Escrows.createToken(w.address, to, token.code, token.issuer, tokenAmount!!, release, cancelAt, tag.toLongOrNull(), nowUnix())
                }
            }
            SignAndRun(
                vault, id, tr(R.string.escrows_lock_it),
                listOf(tr(R.string.escrows_making_the_escrow) to lock),
            ) { ok, text ->
                val message = if (ok) {
                    tr(R.string.escrows_locked_x_for_x_until_x, shown, toName, whenText(release))
                } else if ("tecNO_PERMISSION" in text) {
                    tr(R.string.escrows_the_ledger_refused_x_s_issuer, token?.name)
                } else {
                    text
                }
                result = ok to message
            }
            return@Page
        }

        // Trimmed on every edit so pasted spaces don't fail the address check.
        PlainField(tr(R.string.escrows_for_address), to, true) { to = it.trim() }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(tr(R.string.label_myself)) {
                to = w.address
                tag = ""
            }
            Chip(tr(R.string.label_contacts), Ico.contacts) { picking = true }
        }
        if (to != w.address) {
            PlainField(tr(R.string.escrows_destination_tag_if_they_need_one), tag, true) { v ->
                tag = v.filter { it.isDigit() }.take(10).takeIf { (it.toLongOrNull() ?: 0L) <= 4294967295L } ?: tag
            }
        }

        SectionTitle(tr(R.string.escrows_what_to_lock))
        // Segment 1 shows both while choosing and once a token is chosen. Every switch clears the
        // amount, and picking XRP also drops the token.
        Segmented(listOf("XRP", "A token"), if (token == null && !choosingToken) 0 else 1) { i ->
            if (i == 0) lockToken = null
            choosingToken = i != 0
            amount = ""
        }
        if (choosingToken && token == null) {
            if (held.isEmpty()) {
                if (readProblem == null) Body(tr(R.string.escrows_x_holds_no_tokens_with_a, w.name), muted, 13)
            } else {
                Card {
                    // Sorting on the boolean puts issuers known to refuse last; issuers not yet
                    // answered count as not blocked.
                    held.sortedBy { allowedBy[it.issuer] == false }.forEachIndexed { i, t ->
                        if (i > 0) HorizontalDivider(color = raised)
                        val blocked = allowedBy[t.issuer] == false
                        // Blocked rows are dimmed and get no click handler.
                        val pick = if (blocked) {
                            Modifier.alpha(0.4f)
                        } else {
                            Modifier.clickable {
                                // Setting lockToken starts the issuer check effect above.
                                lockToken = t
                                choosingToken = false
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth().then(pick).padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TokenBadge(t, 28)
                            Column(Modifier.weight(1f)) {
                                Text(t.name, color = textC, fontSize = 15.sp)
                                if (blocked) {
                                    Text(tr(R.string.escrows_issuer_doesn_t_allow_escrows), color = muted, fontSize = 12.sp)
                                }
                            }
                            Text(t.balance, color = soft, fontSize = 13.sp)
                        }
                    }
                }
            }
            val note = if (held.isEmpty()) tr(R.string.escrows_a_token_can_go_into_an)
            else if (held.all { allowedBy[it.issuer] == false }) tr(R.string.escrows_none_of_x_s_tokens_can, w.name)
            else tr(R.string.escrows_a_token_can_go_into_an)
            Body(note, muted, 12)
        }

        if (token != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                TokenBadge(token, 30)
                Text(token.name, Modifier.weight(1f), color = textC, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Resetting lockToken reopens the token list and reruns the issuer check, clearing
                // the old answer.
                TextButton(tr(R.string.label_change), null) {
                    lockToken = null
                    choosingToken = true
                }
            }
            when (allowed) {
                null -> Spinner(tr(R.string.escrows_checking_x_s_issuer, token.name))
                false -> Problem(tr(R.string.escrows_x_s_issuer_doesn_t_allow, token.name))
                true -> Body(tr(R.string.escrows_x_s_issuer_allows_token_escrows, token.name), good, 13)
            }
        }

        // The amount field is hidden only while the token list is open and no token is chosen.
        if (!(token == null && choosingToken)) {
            // Keeps digits and dots, up to 30 characters; text with several dots passes this
            // filter and then fails to parse, leaving the amount invalid.
            PlainField(tr(R.string.label_amount), amount, numeric = true, suffix = token?.name ?: "XRP") { v ->
                amount = v.filter { it.isDigit() || it == '.' }.take(30)
            }
            if (token == null) {
                available?.let { a ->
                    AvailableLine(tr(R.string.escrows_available_x_xrp, Accounts.formatXrp(a))) {
                        // Commas are removed so the filled text matches what the field's own
                        // filter would allow.
                        amount = Accounts.formatXrp(a).replace(",", "")
                    }
                }
            } else {
                AvailableLine(tr(R.string.createpool_available_x_x, token.balance, token.name)) {
                    // The raw balance string is used as it is, so it passes the over-balance check
                    // exactly.
                    amount = token.balance
                }
            }
        }

        SectionTitle(tr(R.string.escrows_can_be_released_after))
        // Moving release to or past the cancel time pushes the cancel time to one week after the
        // new release, even while canCancel is off.
        DateTimeRow(release) { t ->
            release = t
            if (cancelAfter <= t) cancelAfter = t + 604800L
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip counts from now, not from the current release; for example, 1 day at 10:20
            // UTC gives 11:00 UTC the next day.
            for ((label, span) in listOf("1 day" to 86400L, "1 week" to 604800L, "1 month" to 2592000L, "1 year" to 31536000L)) {
                Chip(label) {
                    // rounded up to the next full hour
                    release = ((nowUnix() + span) / 3600 + 1L) * 3600
                    if (cancelAfter <= release) cancelAfter = release + 604800L
                }
            }
        }

        SectionTitle(tr(R.string.escrows_can_be_cancelled))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Body(
                if (canCancel) tr(R.string.escrows_yes_after) else tr(R.string.escrows_no_it_can_only_be_released),
                textC, 14,
            )
            Spacer(Modifier.weight(1f))
            // Turning this off keeps cancelAfter, so turning it back on restores the same time.
            Switch(canCancel, { canCancel = it }, colors = SwitchDefaults.colors(checkedTrackColor = accent))
        }
        if (canCancel) {
            // Picks here are not clamped; a cancel time at or before release shows timeProblem and
            // disables review.
            DateTimeRow(cancelAfter) { cancelAfter = it }
        }
        Problem(timeProblem)
        Body(
            cancelAt?.let { tr(R.string.escrows_after_x_if_it_hasn_t, whenText(it), w.name) }
                ?: tr(R.string.escrows_never_it_can_only_be_released_2, toName),
            muted, 13,
        )
        Body(
            tr(R.string.escrows_an_escrow_holds_x_xrp_of, Accounts.formatXrp(reserveStep), w.name),
            muted, 12,
        )
        // The address problem waits until something has been typed.
        if (!valid && to.isNotEmpty()) {
            Problem(tr(R.string.escrows_that_isn_t_an_xrp_ledger))
        }
        Problem(readProblem)
        Problem(tooMuch)
        // The same checks as the review gate above, apart from shown, which ready already implies.
        Primary(tr(R.string.label_review), ready && valid && tooMuch == null && timeProblem == null) {
            reviewing = true
        }
    }
}

/** A date button and a time button, each opening the platform picker. */
@Composable
private fun DateTimeRow(unix: Long, onPick: (Long) -> Unit) {
    val context = LocalContext.current
    // Both dialogs start from this zoned time and change only its date or its time part, keeping
    // the rest.
    val time = Instant.ofEpochSecond(unix).atZone(ZoneId.systemDefault())
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.weight(1f)) {
            Secondary(DateTimeFormatter.ofPattern(tr(R.string.escrows_eee_d_mmm_yyyy)).format(time)) {
                // DatePicker months are 0-based and java.time months are 1-based, hence the -1
                // going in and the +1 coming out.
                val dialog = DatePickerDialog(
                    context,
                    { _, year, month, day ->
                        onPick(time.withYear(year).withMonth(month + 1).withDayOfMonth(day).toEpochSecond())
                    },
                    time.year, time.monthValue - 1, time.dayOfMonth,
                )
                // Blocks days before today in the picker; an earlier time today can still be
                // chosen and is caught by the release check.
                dialog.datePicker.minDate = System.currentTimeMillis() - 1000
                dialog.show()
            }
        }
        Box(Modifier.weight(1f)) {
            Secondary(DateTimeFormatter.ofPattern(tr(R.string.escrows_h_mm_a)).format(time)) {
                // A time pick zeroes the seconds, while a date pick keeps them; the clock style
                // follows the device's 24-hour setting.
                TimePickerDialog(
                    context,
                    { _, hour, minute -> onPick(time.withHour(hour).withMinute(minute).withSecond(0).toEpochSecond()) },
                    time.hour, time.minute, DateFormat.is24HourFormat(context),
                ).show()
            }
        }
    }
}
