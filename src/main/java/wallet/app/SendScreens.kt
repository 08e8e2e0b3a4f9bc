package wallet.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import xts.app.OutTransfer
import xts.app.runPasswordStep
import xts.app.sendPaymentCoroutine
import xts.app.sendScreenCheck
import xts.app.sendScreenSend
import xts.app.submitSend
import xts.node.Accounts
import xts.scan.Scanned
import xts.scan.Scanner
import xts.tx.Rippling
import xts.vault.AddressBook
import xts.vault.Recurring
import xts.vault.Vault

/** Recipient fields shared by both send screens: the address (typed, picked or scanned) and its tag. */
@Composable
private fun Recipient(vault: Vault, book: AddressBook, id: String, to: MutableState<String>, tag: MutableState<String>, step: MutableState<Step>) {
    when (step.value) {
        Step.PICK -> {
            DestinationPicker(vault, book, id, { to.value = it.address; tag.value = ""; step.value = Step.FORM }) {
                to.value = it.address; tag.value = it.tag?.toString() ?: ""; step.value = Step.FORM
            }
            Secondary(tr(R.string.label_cancel)) { step.value = Step.FORM }
        }
        Step.SCAN -> {
            Body(tr(R.string.send_scan_an_address_or_a_payment))
            QrScanner { text ->
                (Scanner.scan(text) as? Scanned.Payment)?.let { p -> to.value = p.to; tag.value = p.tag?.toString() ?: "" }
                step.value = Step.FORM
            }
            Secondary(tr(R.string.addressbook_cancel_scan)) { step.value = Step.FORM }
        }
        else -> {
            PlainField(tr(R.string.label_to), to.value, monospace = true) { to.value = it.trim() }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(tr(R.string.label_contacts), Ico.contacts) { step.value = Step.PICK }
                Chip(tr(R.string.label_scan), Ico.scan) { step.value = Step.SCAN }
            }
            PlainField(tr(R.string.label_tag), tag.value, numeric = true) { tag.value = it.filter(Char::isDigit) }
        }
    }
}

/** Send XRP: form, checks against the ledger, review, unlock, then sign, submit and wait. */
@Composable
fun SendScreen(vault: Vault, book: AddressBook, recurring: Recurring, screen: Screen.Send, onBack: () -> Unit) {
    val id = screen.id
    val wallet = remember(id) { vault.wallet(id) }
    val to = remember { mutableStateOf(screen.to) }
    val tag = remember { mutableStateOf(screen.tag) }
    val amount = remember { mutableStateOf(screen.amount) }
    val memo = remember { mutableStateOf("") }
    val noTagOk = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val review = remember { mutableStateOf<OutTransfer?>(null) }
    val step = remember { mutableStateOf(Step.FORM) }
    val status = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<String?>(null) }
    val pw = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // A notice about the recipient goes once another one is typed, picked or scanned.
    LaunchedEffect(to.value) { problem.value = null }
    Page(tr(R.string.label_send), onBack, wallet = wallet.name) {
        NetworkBadge()
        Problem(problem.value)
        when (step.value) {
            Step.SENDING -> Busy(status.value ?: tr(R.string.label_sending))
            Step.DONE -> {
                Body(result.value ?: "", textC)
                Primary(tr(R.string.send_back_to_wallet), onClick = onBack)
            }
            Step.REVIEW -> review.value?.let { r ->
                SectionTitle(tr(R.string.send_review_payment))
                Details(listOfNotNull(
                    Detail(tr(R.string.label_to), r.name ?: r.to, sub = r.to, mono = r.name == null),
                    Detail(tr(R.string.label_amount), tr(R.string.send_x_xrp, Accounts.formatXrp(r.drops)), strong = true),
                    r.tag?.let { Detail(tr(R.string.label_tag), it.toString()) },
                    r.memo?.let { Detail(tr(R.string.label_memo), it) },
                    Detail(tr(R.string.label_cost), tr(R.string.send_x_xrp, Accounts.formatXrp(r.feeDrops))),
                    Detail(tr(R.string.send_balance_after), tr(R.string.send_x_xrp, Accounts.formatXrp(r.balanceAfterDrops))),
                ))
                r.notes.forEach { Notice(it, Tone.WARN) }
                Body(tr(R.string.send_payments_on_the_xrp_ledger_can))
                fun start(input: String) {
                    busy.value = true
                    problem.value = null
                    pw.value = input
                    scope.launch {
                        runPasswordStep({ typed ->
                            sendScreenSend({ screen.plan?.let { recurring.markPaid(it) } }, review, to, tag, status, vault, id, step, wallet, memo, result, typed)
                        }, wallet.pin, pw, problem, busy)
                    }
                }
                SecretField(tr(R.string.send_password_for_x, wallet.name), pw.value, wallet.pin) { pw.value = it }
                FingerButton(id, wallet.name, { start(it) }) { problem.value = it }
                Primary(tr(R.string.send_sign_and_send), pw.value.isNotEmpty() && !busy.value) { start(pw.value) }
                Secondary(tr(R.string.send_change_something)) { step.value = Step.FORM }
            }
            else -> {
                Recipient(vault, book, id, to, tag, step)
                if (step.value == Step.FORM) {
                    PlainField(tr(R.string.money_amount_xrp), amount.value, decimal = true, suffix = "XRP") { amount.value = it }
                    PlainField(tr(R.string.send_memo_optional_public_on_the_ledger), memo.value) { memo.value = it }
                    if (tag.value.isEmpty() && Chain.exchangeName(to.value.trim()) != null) {
                        CheckLine(tr(R.string.send_i_m_sure_no_tag_is), noTagOk.value) { noTagOk.value = it }
                    }
                    if (busy.value) Busy(tr(R.string.label_review))
                    else Primary(tr(R.string.send_review_payment), to.value.isNotBlank() && amount.value.isNotBlank()) {
                        scope.launch { sendScreenCheck(wallet, busy, problem, amount, to, tag, vault, book, noTagOk, memo, review, step) }
                    }
                }
            }
        }
    }
}

/** Send an issued token: checks issuer fee, freeze, the destination's trust line and the balance, then signs. */
@Composable
fun SendTokenScreen(vault: Vault, book: AddressBook, recurring: Recurring, screen: Screen.SendToken, onBack: () -> Unit) {
    val id = screen.id
    val wallet = remember(id) { vault.wallet(id) }
    val name = remember { xts.node.Accounts.currencyName(screen.currency) }
    val to = remember { mutableStateOf(screen.to) }
    val tag = remember { mutableStateOf(screen.tag) }
    val amount = remember { mutableStateOf(screen.amount) }
    val memo = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val review = remember { mutableStateOf<Rippling?>(null) }
    val step = remember { mutableStateOf(Step.FORM) }
    val result = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(to.value) { problem.value = null }
    Page(tr(R.string.token_send_x, name), onBack, wallet = wallet.name) {
        NetworkBadge()
        Problem(problem.value)
        val r = review.value
        when {
            result.value != null -> {
                Body(result.value!!, textC)
                Primary(tr(R.string.send_back_to_wallet), onClick = onBack)
            }
            r != null -> {
                SectionTitle(tr(R.string.token_review_x, name))
                Details(listOfNotNull(
                    Detail(tr(R.string.label_to), book.nameOf(to.value) ?: to.value, sub = to.value),
                    Detail(tr(R.string.label_amount), "${amount.value} $name", strong = true),
                    tag.value.takeIf { it.isNotEmpty() }?.let { Detail(tr(R.string.label_tag), it) },
                    Detail(tr(R.string.label_issuer), screen.issuer, mono = true),
                ))
                Notice(r.notes)
                Body(tr(R.string.token_payments_can_t_be_reversed_check))
                SignAndRun(vault, id, tr(R.string.send_sign_and_send), listOf(tr(R.string.label_sending) to suspend {
                    sendPaymentCoroutine(wallet, to.value.trim(), screen.currency, screen.issuer, r, tag.value.toLongOrNull(), amount, memo) as JsonObject
                })) { ok, why ->
                    if (ok) screen.plan?.let { recurring.markPaid(it) }
                    result.value = if (ok) tr(R.string.token_done_x_x_sent_to_x, amount.value, name, book.nameOf(to.value) ?: shortAddress(to.value))
                        else tr(R.string.send_the_network_refused_it_so_nothing) + " " + why
                }
                Secondary(tr(R.string.send_change_something)) { review.value = null }
            }
            else -> {
                Recipient(vault, book, id, to, tag, step)
                if (step.value == Step.FORM) {
                    PlainField(tr(R.string.label_amount), amount.value, decimal = true, suffix = name) { amount.value = it }
                    PlainField(tr(R.string.send_memo_optional_public_on_the_ledger), memo.value) { memo.value = it }
                    if (busy.value) Busy(tr(R.string.token_checking_the_issuer))
                    else Primary(tr(R.string.label_review), to.value.isNotBlank() && amount.value.isNotBlank()) {
                        scope.launch { submitSend(wallet, screen.issuer, name, busy, problem, to, amount, screen.currency, tag, review) }
                    }
                }
            }
        }
    }
}
