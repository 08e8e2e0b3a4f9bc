package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import wallet.app.*
import xts.i18n.Words
import xts.node.AccountState
import xts.node.Accounts
import xts.node.NodeError
import xts.node.NodeOffline
import xts.scan.Scanner
import xts.tx.Build
import xts.tx.Destination
import xts.tx.Outcome
import xts.tx.Sender
import xts.tx.TxSigner
import xts.vault.AddressBook
import xts.vault.Vault

/** A checked XRP payment waiting for the user's approval. */
data class OutTransfer(
    val to: String,
    val name: String?,
    val drops: Long,
    val tag: Long?,
    val memo: String?,
    val feeDrops: Long,
    val balanceAfterDrops: Long,
    val notes: List<String>,
)

/** Checks the send form against the ledger and, when it can go, puts the payment up for review. */
internal suspend fun sendScreenCheck(
    wallet: Vault.Wallet, busy: MutableState<Boolean>, problem: MutableState<String?>, amount: MutableState<String>, to: MutableState<String>, tag: MutableState<String>, vault: Vault, book: AddressBook, noTagOk: MutableState<Boolean>, memo: MutableState<String>, review: MutableState<OutTransfer?>, step: MutableState<Step>
) {
    busy.value = true
    problem.value = null
    try {
        val dest = to.value.trim()
        require(Scanner.isClassic(dest)) { tr(R.string.send_that_isn_t_a_valid_xrp) }
        require(dest != wallet.address) { tr(R.string.send_that_s_this_wallet_s_own) }
        val drops = Build.xrpToDrops(amount.value)
        require(drops != null && drops > 0) { tr(R.string.send_enter_an_amount_like_25_or) }
        val tagText = tag.value.trim()
        val tagValue = if (tagText.isEmpty()) null else tagText.toLongOrNull()?.takeIf { it in 0..0xFFFF_FFFFL }
        require(tagText.isEmpty() || tagValue != null) { Words.t("build_tag_out_of_range", "tag out of range") }
        if (tagValue == null && !noTagOk.value) {
            Chain.exchangeName(dest)?.let { throw IllegalArgumentException(tr(R.string.send_this_address_belongs_to_x_deposits, it)) }
        }
        val (state, fee, target) = withContext(Dispatchers.IO) {
            val reader = Chain.reader!!
            val sender = Sender(Chain.node!!)
            Triple(reader.read(wallet.address), sender.fee(), sender.destination(dest, reader.reserve().baseDrops))
        }
        val active = state as? AccountState.Active
            ?: throw IllegalArgumentException(tr(R.string.send_this_wallet_isn_t_activated_yet))
        require(drops + fee <= active.availableDrops) {
            tr(R.string.send_not_enough_xrp_x_xrp_is, Accounts.formatXrp(active.availableDrops))
        }
        val notes = mutableListOf<String>()
        when (target) {
            is Destination.Exists -> {
                require(!target.requiresTag || tagValue != null) { tr(R.string.send_this_address_needs_a_destination_tag) }
                if (target.refusesXrp) notes += tr(R.string.send_this_account_has_asked_not_to)
                if (target.depositAuth) notes += tr(R.string.send_this_account_only_accepts_payments_from)
            }
            is Destination.NotActivated -> {
                require(drops >= target.reserveDrops) { tr(R.string.send_that_address_isn_t_activated_yet) }
                notes += tr(R.string.send_this_payment_activates_a_new_account)
            }
        }
        val mine = vault.wallets().firstOrNull { it.address == dest }
        val name = mine?.let { tr(R.string.send_my_wallet_x, it.name) }
            ?: book.nameOf(dest) ?: Chain.exchangeName(dest)
        review.value = OutTransfer(
            dest, name, drops, tagValue, memo.value.trim().ifEmpty { null }, fee,
            active.balanceDrops - drops - fee, notes,
        )
        step.value = Step.REVIEW
    } catch (e: IllegalArgumentException) {
        problem.value = e.message
    } catch (e: Sender.FeeTooHigh) {
        problem.value = tr(R.string.send_the_network_is_very_busy_fee)
    } catch (e: NodeOffline) {
        problem.value = tr(R.string.token_can_t_reach_the_x_node, Chain.network.label)
    } catch (e: NodeError) {
        problem.value = tr(R.string.history_the_node_answered_x, e.message)
    } finally {
        busy.value = false
    }
}

/**
 * Unlocks the wallet with [input], then signs, submits and awaits the reviewed payment. A wrong
 * password throws before anything changes, so the password step can show it.
 */
internal suspend fun sendScreenSend(onSent: () -> Unit, review: MutableState<OutTransfer?>, to: MutableState<String>, tag: MutableState<String>, status: MutableState<String?>, vault: Vault, id: String, step: MutableState<Step>, wallet: Vault.Wallet, memo: MutableState<String>, result: MutableState<String?>, input: String) {
    val r = review.value ?: return
    status.value = tr(R.string.send_unlocking_the_wallet)
    val secret = withContext(Dispatchers.IO) { vault.open(id, input) }
    val key = try { secret.txKey() } finally { secret.wipe() }
    step.value = Step.SENDING
    val shown = Accounts.formatXrp(r.drops)
    val toName = r.name ?: shortAddress(r.to)
    var sent = false
    result.value = try {
        withContext(Dispatchers.IO) {
            val sender = Sender(Chain.node!!)
            val filled = sender.autofill(Build.xrpPayment(wallet.address, r.to, r.drops, r.tag, r.memo))
            val signed = TxSigner.sign(filled, key)
            status.value = tr(R.string.send_sending_to_x, toName)
            val refused = sender.submit(signed)
            if (refused != null) {
                tr(R.string.send_the_network_refused_it_so_nothing) + " " + refused.message
            } else {
                status.value = tr(R.string.send_sent_waiting_for_the_ledger_to)
                val last = filled["LastLedgerSequence"]!!.jsonPrimitive.content.toLong()
                when (val outcome = sender.await(signed.hashHex, last)) {
                    is Outcome.Final ->
                        if (outcome.success) {
                            sent = true
                            tr(R.string.send_done_x_xrp_sent_to_x, shown, toName)
                        } else tr(R.string.send_it_reached_the_ledger_but_failed) + " " + outcome.code
                    Outcome.Expired -> tr(R.string.send_it_didn_t_make_it_into)
                    else -> tr(R.string.send_no_final_answer_yet_check_history)
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Sender.FeeTooHigh) {
        tr(R.string.send_the_network_is_very_busy_fee)
    } catch (e: NodeOffline) {
        tr(R.string.send_the_connection_dropped_while_sending_check)
    } catch (e: Exception) {
        tr(R.string.send_something_went_wrong_x, e.message)
    }
    status.value = null
    if (sent) {
        to.value = ""; tag.value = ""; memo.value = ""
        review.value = null
        onSent()
    }
    step.value = Step.DONE
}
