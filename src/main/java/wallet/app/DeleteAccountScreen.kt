/*
 * Drives the deletion of one wallet's ledger account and the transfer of its remaining XRP to
 * another address, in four stages held in Compose state. The user enters a destination and
 * optional tag, then presses check, which runs `check` off the main thread. That call gathers the
 * account, its owned objects, the ledger index and the destination, then hands them to
 * `DeleteAccount.check`. The resulting plan and blockers either list what prevents deletion or
 * show a summary. The summary offers signing only after the wallet name is typed, and the signing
 * result replaces the whole screen.
 */
package wallet.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import xts.node.Accounts
import xts.node.NodeError
import xts.node.params
import xts.scan.Scanner
import xts.tx.DeleteAccount
import xts.vault.AddressBook
import xts.vault.Vault

@Composable
fun DeleteAccountScreen(vault: Vault, book: AddressBook, id: String, onBack: () -> Unit) {
    // Looked up once and kept across recompositions.
    val wallet = remember { vault.wallet(id) }
    val scope = rememberCoroutineScope()
    var to by remember { mutableStateOf("") }
    var destinationTag by remember { mutableStateOf("") }
    var pickerOpen by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Null means the current destination and tag have not been checked. Every edit to either
    // resets it, so a shown plan always matches the fields.
    var checked by remember { mutableStateOf<Pair<DeleteAccount.Plan, List<DeleteAccount.Blocker>>?>(null) }
    var accountName by remember { mutableStateOf("") }
    // Once set, the page renders only this outcome: whether signing succeeded and the text to
    // show.
    var done by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Back first closes the contact picker if it is open, and leaves the screen only otherwise.
    BackHandler {
        if (pickerOpen) pickerOpen = false else onBack()
    }
    Page(
        title = tr(R.string.delacct_title),
        subtitle = wallet.name,
        onBack = onBack,
    ) {
        NetworkBadge()
        // Once signed, show only the outcome.
        val outcome = done
        // Each stage ends with return@Page, so exactly one stage's content is drawn per
        // composition.
        if (outcome != null) {
            val (ok, message) = outcome
            Notice(message, if (ok) Tone.GOOD else Tone.BAD)
            if (ok) {
                Body(tr(R.string.delacct_after), muted, 13)
            }
            Primary(tr(R.string.label_done), onClick = onBack)
            return@Page
        }

        // The picker takes over the page. Choosing another own wallet clears the tag, while
        // choosing a contact copies its tag or leaves the field empty.
        if (pickerOpen) {
            DestinationPicker(
                vault,
                book,
                id,
                { other ->
                    to = other.address
                    destinationTag = ""
                    pickerOpen = false
                    checked = null
                },
                { c ->
                    to = c.address
                    destinationTag = c.tag?.toString() ?: ""
                    pickerOpen = false
                    checked = null
                },
            )
            return@Page
        }

        Notice(tr(R.string.delacct_about), Tone.WARN)

        // Where the remaining XRP goes.
        PlainField(
            value = to,
            onChange = { to = it.trim(); checked = null; problem = null },
            label = tr(R.string.label_to),
            monospace = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(
                label = tr(R.string.label_contacts),
                icon = Ico.contacts,
                onClick = { pickerOpen = true },
            )
        }
        // Ten digits can still exceed the 32-bit range, so the check button validates the value
        // again.
        PlainField(
            value = destinationTag,
            // Digits only, at most ten of them.
            onChange = { destinationTag = it.filter { ch -> ch.isDigit() }.take(10); checked = null },
            label = tr(R.string.escrows_destination_tag),
            monospace = true,
        )

        Problem(problem)
        if (busy) {
            Notice(tr(R.string.delacct_checking), Tone.GOOD)
        }

        // Before a check result exists, only the check button is offered.
        val current = checked
        if (current == null) {
            Primary(
                label = tr(R.string.delacct_check),
                enabled = !busy && to.isNotEmpty(),
                onClick = {
                    if (!Scanner.isClassic(to)) {
                        // Only classic addresses are accepted; anything else stops here without a
                        // network call.
                        problem = tr(R.string.k_addressbook_that_isn_t_a_valid_xrp)
                        return@Primary
                    }
                    val tagValue = destinationTag.toLongOrNull()
                    if (destinationTag.isNotEmpty() &&
                        (tagValue == null || tagValue > 0xFFFFFFFFL)
                    ) {
                        // The tag is optional, but when given it must fit in 32 bits. For example,
                        // 4294967295 passes and 9999999999 is rejected.
                        problem = tr(R.string.addressbook_a_tag_is_a_whole_number)
                        return@Primary
                    }
                    busy = true
                    problem = null
                    scope.launch {
                        try {
                            // Network reads run on the IO dispatcher, and the result lands back in
                            // state on the composition's scope.
                            checked = withContext(Dispatchers.IO) {
                                check(wallet.address, to, tagValue)
                            }
                        } catch (e: Exception) {
                            // Any failure, including node errors, is shown with its message, or
                            // with the exception class name when there is no message.
                            problem = tr(R.string.delacct_cant_check_x, e.message ?: e::class.simpleName)
                        }
                        // This is reached after both success and a caught failure, so the button
                        // is re-enabled either way.
                        busy = false
                    }
                },
            )
            return@Page
        }

        // Checked. Either the list of what keeps it here, or the drain.
        val (plan, blockers) = current
        // Looks the destination up among known exchange addresses; the name found is also used as
        // a display fallback below.
        val exchange = Chain.getExchanges()[to]
        // Blockers come from the check, and clearing `checked` lets the user re-run it after
        // fixing them.
        if (blockers.isNotEmpty()) {
            Body(tr(R.string.delacct_not_yet), textC, 15)
            for (blocker in blockers) Problem(blockerText(blocker))
            Secondary(tr(R.string.delacct_check_again), onClick = { checked = null })
            return@Page
        }
        // This applies even when the check found no blockers: a known exchange destination without
        // a tag stops here.
        if (exchange != null && destinationTag.isEmpty()) {
            // An exchange address needs a destination tag.
            Problem(tr(R.string.delacct_exchange_needs_tag, exchange))
            return@Page
        }

        Details(
            rows = listOf(
                Detail(
                    label = tr(R.string.label_from),
                    value = wallet.name,
                    sub = wallet.address,
                ),
                Detail(
                    label = tr(R.string.label_to),
                    value = book.nameOf(to) ?: exchange
                        ?: shortAddress(to),
                    sub = to,
                ),
                Detail(
                    label = tr(R.string.delacct_sends),
                    value = tr(R.string.send_x_xrp, Accounts.formatXrp(plan.sendsDrops)),
                    strong = true,
                ),
                Detail(
                    label = tr(R.string.delacct_fee),
                    value = tr(R.string.send_x_xrp, Accounts.formatXrp(plan.feeDrops)),
                    sub = tr(R.string.delacct_fee_note),
                ),
            ),
        )
        // The name must be retyped before the sign button appears. Both sides are trimmed before
        // comparing, so surrounding spaces do not matter.
        Body(tr(R.string.delacct_type_name_x, wallet.name), warn, 14)
        PlainField(
            value = accountName,
            onChange = { accountName = it },
            label = tr(R.string.label_name),
        )

        // The name must be typed out before deletion is offered.
        if (accountName.trim() == wallet.name.trim()) {
            // Parsed from the field again. This equals the checked tag because any tag edit clears
            // `checked` and returns the screen to the check step.
            val tagValue = destinationTag.toLongOrNull()
            SignAndRun(
                vault = vault,
                id = id,
                primaryLabel = tr(R.string.delacct_delete_now),
                actions = listOf(tr(R.string.delacct_deleting) to suspend {
                    // The transaction uses the fee from the plan, so the amount signed matches the
                    // summary shown above.
                    DeleteAccount.tx(
                        account = wallet.address,
                        destination = to,
                        destinationTag = tagValue,
                        fee = plan.feeDrops,
                    )
                }),
                onSigned = { ok, text ->
                    done = Pair(
                        ok,
                        if (ok) {
                            // On success the message repeats the planned amount and the
                            // destination's address-book name, or a shortened address.
                            tr(
                                R.string.delacct_done_x,
                                Accounts.formatXrp(plan.sendsDrops),
                                book.nameOf(to) ?: shortAddress(to),
                            )
                        } else {
                            // On failure the text supplied by the signer is shown as is.
                            text
                        },
                    )
                },
            )
        }
    }
}

/**
 * Turns each blocker into one user-facing line. Owned objects are listed per type, and known types
 * get pluralised or fixed wording.
 */
private fun blockerText(blocker: DeleteAccount.Blocker): String = when (blocker) {
    is DeleteAccount.Blocker.Owns -> tr(
        R.string.delacct_owns_x,
        blocker.counts.entries.joinToString(", ") { (type, n) ->
            when (type) {
                "RippleState" -> trp(R.plurals.p_delacct_tokens, n, n)
                "Escrow" -> trp(R.plurals.p_delacct_escrows, n, n)
                "NFTokenPage" -> tr(R.string.delacct_nfts)
                else -> "$n × $type"
            }
        },
    )
    is DeleteAccount.Blocker.TooRecent -> tr(
        R.string.delacct_too_recent_x,
        // ~4 s per ledger; round up to whole minutes.
        (blocker.ledgers * 4 + 59) / 60,
    )
    // These four blockers carry no data, so each maps to a fixed string.
    DeleteAccount.Blocker.SameAccount -> tr(R.string.delacct_same_account)
    DeleteAccount.Blocker.DestinationMissing -> tr(R.string.delacct_destination_missing)
    DeleteAccount.Blocker.DestinationNeedsTag -> tr(R.string.delacct_destination_needs_tag)
    DeleteAccount.Blocker.NothingLeft -> tr(R.string.delacct_nothing_left)
}

/** Reads every input `DeleteAccount.check` judges. */
internal suspend fun check(
    account: String,
    destination: String,
    tag: Long?,
): Pair<DeleteAccount.Plan, List<DeleteAccount.Blocker>> {
    // All node reads below go through this single node.
    val node = Chain.node!!

    // The account's own data is read from the validated ledger.
    val info = node.request(
        "account_info",
        params("account" to account, "ledger_index" to "validated"),
    )["account_data"] as JsonObject

    // Paged, and capped at 5 000 objects.
    val objects = buildList {
        // No marker on the first request; later requests pass back the marker from the previous
        // page.
        var marker: JsonElement? = null
        do {
            // Pages of 400 continue while the node returns a marker and fewer than 5 000 objects
            // are collected. The cap is checked after each page, so 12 pages give 4 800 and
            // continue, while a 13th gives 5 200 and stops.
            val page = node.request(
                "account_objects",
                params(
                    "account" to account,
                    "ledger_index" to "validated",
                    "limit" to 400,
                    *(marker?.let { arrayOf("marker" to it) } ?: emptyArray()),
                ),
            )
            // Adds whatever `DeleteAccount.objectsOf` extracts from each page.
            addAll(DeleteAccount.objectsOf(page))
            marker = page["marker"]
        } while (marker != null && size < 5_000)
    }

    // The current ledger index falls back to 0 when the field is not a whole number; it is passed
    // to the check as `validatedLedger`.
    val currentLedger = (node.request("ledger_current")["ledger_current_index"] as JsonPrimitive)
        .longOrNull ?: 0L

    // A missing destination is not an error here.
    val destinationInfo = try {
        // A destination that lacks account data yields null through the safe cast.
        node.request(
            "account_info",
            params("account" to destination, "ledger_index" to "validated"),
        )["account_data"] as? JsonObject
    } catch (e: NodeError) {
        // Only `actNotFound` is turned into null; every other node error propagates to the
        // screen's catch.
        if (e.code == "actNotFound") null else throw e
    }

    // The per-object reserve in drops is what is passed to the check as the fee.
    val perObject = Chain.reader!!.reserve().perObjectDrops

    // Every gathered input goes to `DeleteAccount.check`, which returns the plan and the list of
    // blockers shown by the screen.
    return DeleteAccount.check(
        account = account,
        accountData = info,
        objects = objects,
        validatedLedger = currentLedger,
        destination = destination,
        destinationInfo = destinationInfo,
        destinationTag = tag,
        fee = perObject,
    )
}
