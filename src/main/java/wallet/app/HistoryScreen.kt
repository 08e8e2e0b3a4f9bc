/*
 * Shows one account's transaction history as a paged list, with a detail view per entry and a form
 * to name an unknown counterparty. Pages are read from Chain.reader on the IO dispatcher. The
 * first page is read again when the address or the chain generation changes, after a contact is
 * saved, and when an event touches the account. The screen composable keeps the rows, the paging
 * marker, the busy flag, the problem text and the selected entry. Early returns choose one view
 * per composition, in this order: the naming form, then the detail, then the list.
 */
package wallet.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import xts.node.Accounts
import xts.node.Entry
import xts.node.NodeError
import xts.node.NodeOffline
import xts.node.touchedAccounts
import xts.vault.AddressBook

/**
 * History — this account's transaction list, with a detail view for each entry and a way to
 * save an unknown counterparty to the address book.
 */
@Composable
public fun HistoryScreen(
    title: String, address: String, book: AddressBook,
    names: (String) -> String?, onBack: () -> Unit, onExport: (() -> Unit)? = null,
) {
    // entries and marker are keyed on Chain.generation, so a new generation starts with no rows
    // and no paging marker, while busy, problem and selected carry over.
    val entries = remember(Chain.generation) { mutableStateListOf<Entry>() }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<Entry?>(null) }
    var marker by remember(Chain.generation) { mutableStateOf<JsonElement?>(null) }
    val generation = Chain.generation
    val scope = rememberCoroutineScope()

    // load(first = true) asks for the newest page with a null marker and replaces the rows;
    // load(false) passes the stored marker and appends older rows. A null next marker means there
    // is no older page, and that hides the load-older button.
    suspend fun load(first: Boolean) {
        busy = true
        problem = null
        try {
            val (page, next) = withContext(Dispatchers.IO) {
                Chain.reader!!.history(address, if (first) null else marker, names)
            }
            // The list is cleared only after the fetch returns, so old rows stay visible during
            // the read and remain if it throws.
            if (first) entries.clear()
            // skip rows that are already listed
            entries += page.filter { e -> entries.none { it.hash == e.hash } }.map { TopUps.label(it) }
            marker = next
        } catch (e: NodeOffline) {
            // A missing exception message becomes an empty string in the text.
            problem = tr(R.string.chain_can_t_reach_the_x_node, Chain.network.label, e.message ?: "")
        } catch (e: NodeError) {
            // "No account" and "nothing yet" are the same account here
            problem = if (e.code != "actNotFound") tr(R.string.history_the_node_answered_x, e.message) else null
        } finally {
            // The finally block clears busy on success, on caught errors, and also when another
            // exception or a cancellation passes through.
            busy = false
        }
    }

    // A change of address or generation cancels this effect, together with both of its collectors,
    // and starts it again.
    LaunchedEffect(address, generation) {
        load(first = true)
        // a reconnection subscribes to this account again; an event that touches this account
        // reloads the first page
        launch {
            // The child launch lets this collector run beside the events collector below, which
            // holds the effect's own coroutine.
            Chain.connections.collect {
                try {
                    Chain.reader?.watch(listOf(address))
                } catch (e: Exception) {
                    // a failed subscription is ignored until the next connection
                }
            }
        }
        Chain.events.collect { witness ->
            if (address in touchedAccounts(witness)) load(first = true)
        }
    }
    // naming has no key, so an open form survives a generation change.
    var naming by remember { mutableStateOf<Entry?>(null) }
    naming?.let { entry ->
        BackHandler { naming = null }
        // The form is prefilled with the counterparty, or an empty string if there is none, and it
        // gets the destination tag only for entries marked mine. On save it closes and reads the
        // first page again with the current names lookup.
        ContactForm(
            book, null, { naming = null }, entry.counterparty ?: "",
            if (entry.mine) entry.destinationTag else null,
        ) {
            naming = null
            scope.launch { load(first = true) }
        }
        return
    }
    selected?.let { entry ->
        BackHandler { selected = null }
        // canSave is true only when the entry has a counterparty that names() does not resolve.
        // onSave clears selected, so leaving the form returns to the list.
        EntryDetail(
            entry,
            canSave = entry.counterparty.let { it != null && names(it) == null },
            onSave = {
                naming = entry
                selected = null
            },
            onBack = { selected = null },
        )
        return
    }
    Page(title, onBack) {
        NetworkBadge()
        if (onExport != null) {
            TextButton(tr(R.string.export_title), Ico.download, onExport)
        }
        Problem(problem)
        // The empty-history text appears only after a read has finished with no rows and no
        // problem.
        if (entries.isEmpty() && !busy && problem == null) {
            Body(tr(R.string.history_nothing_yet_transactions_show_here_once))
        }
        if (entries.isNotEmpty()) {
            Card {
                entries.forEachIndexed { index, entry ->
                    if (index > 0) HorizontalDivider(color = raised)
                    Row(
                        Modifier.fillMaxWidth().clickable { selected = entry },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.weight(1f)) { ActivityRow(entry) }
                        val amount = entry.amount
                        val incoming = entry.incoming
                        // A row shows a signed amount only when both amount and direction are
                        // known. For example, an incoming 5 XRP reads "+5 XRP" in the good colour,
                        // and an outgoing one uses the U+2212 minus sign.
                        if (amount != null && incoming != null) {
                            Text(
                                (if (incoming) "+" else "\u2212") + amount.value + " " + amount.currency,
                                Modifier.padding(start = 8.dp),
                                color = if (incoming) good else textC,
                                fontSize = 14.sp,
                                fontFamily = mono,
                            )
                        }
                    }
                }
            }
        }
        if (busy) InlineProgress(R.string.history_reading_history)
        // The button is hidden while a read runs, so a second older-page load cannot start on top
        // of one in progress.
        if (marker != null && !busy) {
            Secondary(tr(R.string.history_load_older)) { scope.launch { load(first = false) } }
        }
    }
}

/**
 * One entry in full: its fields, a button to save an unknown counterparty to the address book,
 * and a link to the transaction in the explorer.
 */
@Composable
private fun EntryDetail(
    entry: Entry,
    canSave: Boolean,
    onSave: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    Page(tr(R.string.label_transaction), onBack) {
        NetworkBadge()
        Text(
            entry.headline,
            color = if (entry.success) textC else bad,
            fontSize = 18.sp,
        )
        Card {
            // Values are nullable, and the loop below drops null or empty ones. Incoming == true
            // labels the party "From", while a null or false direction gives "Other party". The
            // fee converts feeDrops to Long and formats it with Accounts.formatXrp.
            val fields = buildList<Pair<String, String?>> {
                add(tr(R.string.label_when) to whenText(entry.unixMillis))
                add(tr(R.string.label_result) to
                    if (entry.success) tr(R.string.label_succeeded)
                    else tr(R.string.history_failed_x, entry.result))
                add(tr(R.string.label_type) to entry.type)
                add(tr(R.string.label_amount) to (entry.amount?.let { a ->
                    a.issuer?.let { tr(R.string.history_amount_issuer_x, a.toString(), it) } ?: a.toString()
                }))
                add((if (entry.incoming == true) tr(R.string.label_from) else tr(R.string.history_other_party)) to entry.counterparty)
                add(tr(R.string.escrows_destination_tag) to entry.destinationTag?.toString())
                add(tr(R.string.createpool_network_fee) to
                    entry.feeDrops?.toLong()?.let { "${Accounts.formatXrp(it)} XRP" })
                add(tr(R.string.label_memo) to entry.memo)
                add(tr(R.string.label_ledger) to entry.ledger.toString())
                add(tr(R.string.history_transaction_id) to entry.hash)
            }
            for ((label, value) in fields) {
                if (!value.isNullOrEmpty()) {
                    Body(label, muted, 12)
                    // values shaped like an account address get the address line
                    if (Regex("^r[1-9A-HJ-NP-Za-km-z]{24,34}$").matches(value)) {
                        AddressLine(value)
                    } else {
                        Text(value, color = textC, fontSize = 14.sp, fontFamily = mono)
                    }
                }
            }
        }
        if (canSave) {
            Secondary(tr(R.string.history_save_x_to_address_book, shortAddress(entry.counterparty ?: ""))) { onSave() }
        }
        Secondary(tr(R.string.history_open_in_explorer)) {
            // The explorer link is built by the current network from the transaction hash and
            // opened with ACTION_VIEW.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                Chain.network.explorerTx(entry.hash))))
        }
    }
}

/**
 * A null time gives an empty string, which the field loop then skips. Otherwise the date is
 * formatted in medium style and the time in short style, both in the default locale.
 */
private fun whenText(millis: Long?): String =
    millis?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) } ?: ""
