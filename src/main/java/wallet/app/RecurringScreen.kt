/*
 * Lists a wallet's recurring payment plans, marks the ones that are due, and lets the user pay,
 * skip, edit, remove or create them. RecurringScreen loads plans from Recurring under a refresh
 * counter, and each action that changes a plan increments the counter so the list is loaded again.
 * While a plan is being created or edited, the screen shows PlanForm instead of the list. PlanForm
 * keeps its fields in local state, writes them through Recurring.add or update, schedules a
 * background check and calls onDone. Dates are held as epoch days and converted to LocalDate only
 * for display and picking.
 */
package wallet.app

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import xts.node.AccountState
import xts.node.Accounts
import xts.node.Token
import xts.vault.AddressBook
import xts.vault.Recurring
import xts.vault.Vault

/** The wallet's recurring payments: the plans, what's due, and creating more. */
@Composable
fun RecurringScreen(
    vault: Vault,
    recurring: Recurring,
    book: AddressBook,
    walletId: String,
    onBack: () -> Unit,
    onPay: (Recurring.Plan) -> Unit,
) {
    val wallet = remember { vault.wallet(walletId) }
    // The plan list below is loaded again only when this counter changes, so every action that
    // changes Recurring increments it.
    var refresh by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf<Recurring.Plan?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Id of the plan whose remove confirmation is open; only one can be open at a time, and null
    // means none.
    var removing by remember { mutableStateOf<String?>(null) }
    val plans = remember(refresh) { recurring.forWallet(walletId) }
    // Read on every recomposition, so the due flags follow the current date.
    val today = today()
    if (creating || editing != null) {
        // Editing a plan re-enters the form already filled in; either saving
        // or backing out returns to the list.
        PlanForm(vault, recurring, book, wallet, editing) {
            creating = false; editing = null; refresh++
        }
        // Returning here skips the list entirely while the form is shown.
        return
    }
    Page(
        tr(R.string.recurring_title), onBack, wallet = wallet.name,
    ) {
        Body(tr(R.string.recurring_about), color = muted, size = 13)
        if (plans.isEmpty()) Body(tr(R.string.recurring_none), color = muted, size = 14)
        for (plan in plans) Card {
            val due = plan.isDue(today)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    plan.name, Modifier.weight(1f), color = textC, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (due) Pill(tr(R.string.recurring_due), background = warn, textC = bg)
            }
            // The address book name when the address is known, otherwise the shortened address.
            val to = book.nameOf(plan.to) ?: shortAddress(plan.to)
            // A plan with no tag appends an empty string, so only tagged plans show the tag text.
            Body(
                tr(R.string.recurring_x_to_x, plan.amountText(), to) +
                    (plan.tag?.let { tr(R.string.send_tag_x, it) } ?: ""),
                color = textC, size = 14,
            )
            // Both branches show nextDue; only the wording changes between "due since" and "next".
            Body(
                everyText(plan.every) + " · " + if (due) tr(
                    R.string.recurring_due_since_x,
                    dayText(plan.nextDue),
                ) else tr(R.string.recurring_next_x, dayText(plan.nextDue)),
                color = muted, size = 13,
            )
            // Due plans pay from here; plans not yet due can still be paid
            // early.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (due) {
                    Chip(tr(R.string.recurring_pay_now), Ico.send) { onPay(plan) }
                    Chip(tr(R.string.recurring_skip)) {
                        // Increments refresh so the list reloads with the plan's state after the
                        // skip.
                        recurring.skip(plan.id); refresh++
                    }
                } else {
                    Chip(tr(R.string.recurring_pay_early), Ico.send) { onPay(plan) }
                }
                Chip(tr(R.string.recurring_edit)) { editing = plan }
                Chip(tr(R.string.label_remove)) { removing = plan.id }
            }
            // The confirmation appears under the matching plan; pressing remove on another plan
            // moves it there.
            if (removing == plan.id) {
                Body(tr(R.string.recurring_remove_x, plan.name), color = warn, size = 13)
                ButtonPair(
                    primary = tr(R.string.label_cancel),
                    secondary = tr(R.string.label_remove),
                    onPrimary = { removing = null },
                    onSecondary = {
                        recurring.remove(plan.id); removing = null; refresh++
                    },
                )
            }
        }
        Primary(tr(R.string.recurring_new)) { creating = true }
    }
}

/** The plan's amount followed by its currency, XRP when it has none. */
fun Recurring.Plan.amountText(): String =
    amount + " " + (currency?.let { Accounts.currencyName(it, issuer) } ?: "XRP")

/**
 * Days since 1970-01-01 in the system default zone; every nextDue on this screen uses this unit.
 */
fun today(): Long = LocalDate.now().toEpochDay()

/** The day as the user's locale prints it. */
fun dayText(day: Long): String =
    LocalDate.ofEpochDay(day).format(
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Tr.res.configuration.locales[0]),
    )

/**
 * The when must cover every cadence; the Segmented labels are built from entries in order, so a
 * label's index equals its cadence's ordinal.
 */
private fun everyText(every: Recurring.Every) = tr(
    when (every) {
        Recurring.Every.WEEKLY -> R.string.recurring_weekly
        Recurring.Every.FORTNIGHTLY -> R.string.recurring_fortnightly
        Recurring.Every.MONTHLY -> R.string.recurring_monthly
    },
)

/** Creates or edits one plan. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PlanForm(
    vault: Vault,
    recurring: Recurring,
    book: AddressBook,
    wallet: Vault.Wallet,
    plan: Recurring.Plan?,
    onDone: () -> Unit,
) {
    // Needed by the background scheduling in save and by the date dialog.
    val ctx = LocalContext.current
    // Form fields are seeded once from the plan being edited, or left empty for a new plan; the
    // tag is kept as text until save.
    var name by remember { mutableStateOf(plan?.name ?: "") }
    var address by remember { mutableStateOf(plan?.to ?: "") }
    var tag by remember { mutableStateOf(plan?.tag?.toString() ?: "") }
    var amount by remember { mutableStateOf(plan?.amount ?: "") }
    // If the cached account state is not Active, the list is empty and the currency row is hidden,
    // leaving XRP as the only choice; tokens with an lp value are left out.
    val tokens = remember {
        val tokens = (AccountCache.get(wallet.address) as? AccountState.Active)?.tokens.orEmpty()
            .filter { it.lp == null }
        tokens
    }
    // The plan's token is matched on both code and issuer; if no listed token matches, this starts
    // as null, which the form shows and saves as XRP.
    var currency by remember {
        mutableStateOf(
            plan?.currency?.let { code ->
                tokens.firstOrNull { it.code == code && it.issuer == plan.issuer }
            },
        )
    }
    // Held as an ordinal so it can go straight to Segmented; new plans start as monthly.
    var every by remember { mutableIntStateOf(plan?.every?.ordinal ?: Recurring.Every.MONTHLY.ordinal) }
    // A new plan's first payment defaults to today.
    var nextDue by remember { mutableStateOf(plan?.nextDue ?: today()) }
    var picking by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    fun save() {
        try {
            // Turns the Segmented index back into the cadence.
            val cadence = Recurring.Every.entries[every]
            // Reads the state once, so code and issuer come from the same token.
            val asset = currency
            // A new plan is added; an existing one is updated through a copy that keeps its id and
            // other fields.
            if (plan == null) recurring.add(
                walletId = wallet.id, name = name, to = address,
                tag = tag.toLongOrNull(), amount = amount,
                currency = asset?.code, issuer = asset?.issuer,
                every = cadence, nextDue = nextDue,
            ) else recurring.update(
                plan.copy(
                    name = name, to = address, tag = tag.toLongOrNull(),
                    amount = amount, currency = asset?.code, issuer = asset?.issuer,
                    every = cadence, nextDue = nextDue,
                    day = if (nextDue != plan.nextDue) LocalDate.ofEpochDay(nextDue)
                        .dayOfMonth else plan.day,
                ),
            )
            // Pick up the new (or changed) due date in the background.
            RecurringCheck.schedule(ctx, true)
            // Reached only if add or update did not throw, so a failed save keeps the form open.
            onDone()
        } catch (e: IllegalArgumentException) {
            // The exception's message is shown as the form's problem text.
            problem = e.message
        }
    }
    Page(
        if (plan == null) tr(R.string.recurring_new) else plan.name, onDone,
        wallet = wallet.name,
    ) {
        // The picker replaces the form while it is open; return@Page skips the rest of the form.
        if (picking) {
            DestinationPicker(
                vault, book, wallet.id,
                { other: Vault.Wallet ->
                    address = other.address
                    // One of the user's own wallets has no tag, so any earlier tag is cleared.
                    tag = ""
                    // Only a blank name is filled in, so a name the user typed is kept.
                    if (name.isBlank()) name = other.name
                    picking = false
                },
                { c: AddressBook.Contact ->
                    address = c.address
                    tag = c.tag?.toString() ?: ""
                    if (name.isBlank()) name = c.name
                    picking = false
                },
            )
            return@Page
        }
        // Names are capped at 40 characters, and any edit clears the last error.
        PlainField(tr(R.string.label_name), name, onChange = { name = it.take(40); problem = null })
        Body(tr(R.string.recurring_name_hint), color = muted, size = 12)
        PlainField(
            tr(R.string.label_to), address, true,
            onChange = { address = it.trim(); problem = null },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(tr(R.string.label_contacts), Ico.contacts) { picking = true }
        }
        // Digits only, at most 10, which always fits in a Long; an empty tag becomes null at save.
        PlainField(
            tr(R.string.escrows_destination_tag), tag, true,
            onChange = { tag = it.filter(Char::isDigit).take(10) },
        )
        if (tokens.isNotEmpty()) FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A check mark marks the selected asset; XRP is represented by a null currency.
            Chip(if (currency == null) "\u2713 XRP" else "XRP") { currency = null }
            for (token: Token in tokens) {
                Chip(if (currency == token) "\u2713 " + token.name else token.name) { currency = token }
            }
        }
        PlainField(
            tr(R.string.label_amount), amount, decimal = true,
            suffix = currency?.name ?: "XRP",
            onChange = {
                amount = it.filter { c -> c.isDigit() || c == '.' }.take(31); problem = null
            },
        )
        SectionTitle(tr(R.string.recurring_how_often))
        Segmented(
            labels = Recurring.Every.entries.map(::everyText),
            selected = every,
            onSelect = { every = it },
        )
        SectionTitle(
            if (plan == null) tr(R.string.recurring_first_payment)
            else tr(R.string.recurring_next_payment),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(dayText(nextDue), Modifier.weight(1f), color = textC, fontSize = 16.sp)
            // The picked day replaces nextDue, which is shown in the Text above.
            Chip(tr(R.string.recurring_change_date)) { showDatePicker(ctx, nextDue) { nextDue = it } }
        }
        Notice(tr(R.string.recurring_reminder_only))
        Problem(problem)
        // The tag and currency are optional, so only the name, address and amount are required to
        // save.
        Primary(
            tr(R.string.label_save),
            enabled = name.isNotBlank() && address.isNotEmpty() && amount.isNotEmpty(),
            onClick = ::save,
        )
    }
}

/** A date picker for the next due day, reaching back at most 31 days. */
private fun showDatePicker(ctx: Context, current: Long, onPick: (Long) -> Unit) {
    // DatePickerDialog months start at 0: March has monthValue 3 and is passed as 2, and a picked
    // 2 comes back as month 3.
    val date = LocalDate.ofEpochDay(current)
    DatePickerDialog(
        ctx,
        { _, year, month, day -> onPick(LocalDate.of(year, month + 1, day).toEpochDay()) },
        date.year,
        date.monthValue - 1,
        date.dayOfMonth,
    ).apply {
        // The product is computed in Long because of 1000L: 31 days is 2,678,400,000 ms, which is
        // more than an Int can hold.
        datePicker.minDate = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 31
        show()
    }
}
