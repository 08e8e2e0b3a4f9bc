/*
 * Validates a token send entered in form state and, if every check passes, stores a Rippling
 * review holding the issuer info and a note on what arrives; nothing is submitted here. Issuer
 * info, wallet state and whether the destination has a line for the currency are loaded on the IO
 * dispatcher. Each failed check throws IllegalArgumentException, whose localized message goes to
 * problem, as do node failures, and busy is reset in finally on every path.
 */
package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.node.AccountState
import xts.node.NodeError
import xts.node.NodeOffline
import xts.scan.Scanner
import xts.tx.Rippling
import xts.tx.Tokens
import xts.tx.TxCodec
import xts.vault.Vault
import wallet.app.*

internal suspend fun submitSend(
    wallet: Vault.Wallet,
    issuer: String,
    name: String,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    to: MutableState<String>,
    amount: MutableState<String>,
    currency: String,
    tag: MutableState<String>,
    review: MutableState<Rippling?>,
) {
    busy.value = true
    // Clears any earlier message so only this attempt's outcome shows.
    problem.value = null
    try {
        val dest = to.value.trim()
        require(Scanner.isClassic(dest)) { tr(R.string.token_that_isn_t_a_valid_address) }
        require(dest != wallet.address) { tr(R.string.send_that_s_this_wallet_s_own) }
        val decimal = amount.value.toDoubleOrNull()
        require(decimal != null && decimal > 0) { tr(R.string.token_enter_an_amount_more_than_zero) }
        // Validation only; the encoded bits are not used here.
        TxCodec.iouBits(amount.value)
        val neighbor = withContext(Dispatchers.IO) {
            loadIssuerAndState(issuer, wallet, dest, currency)
        }
        val (info, state, destHasLine) = neighbor
        val active = state as? AccountState.Active
            ?: throw IllegalArgumentException(tr(R.string.token_this_wallet_isn_t_activated_yet))
        val held = active.tokens.find { it.code == currency && it.issuer == issuer }
            ?.balance?.toDoubleOrNull() ?: 0.0
        val ppb = info.transferRatePpb
        // Sends to the issuer itself are never charged the transfer fee, and a rate at or below
        // 1,000,000,000 ppb counts as no fee.
        val charged = dest != issuer && ppb > 1_000_000_000L
        // For example, ppb 1,002,000,000 and amount 10 give leaves 10.02, the amount that must
        // leave this wallet.
        val leaves = if (charged) decimal * ppb / 1e9 else decimal
        require(destHasLine) { tr(R.string.token_that_account_hasn_t_added_x, name) }
        val tagDigits = tag.value
        // The known-exchange check only applies when no destination tag was entered.
        if (tagDigits.isEmpty()) {
            Chain.exchangeName(dest)?.let { throw IllegalArgumentException(tr(R.string.token_this_address_belongs_to_x_exchange, it)) }
        }
        // The 1e-12 slack keeps floating-point rounding from rejecting a send of exactly the held
        // balance.
        require(!(leaves > 1e-12 + held)) {
            if (charged) tr(R.string.token_not_enough_x_you_have_x_fee, name, held, leaves)
            else tr(R.string.token_not_enough_x_you_have_x_end, name, held)
        }
        require(!info.globalFreeze) { tr(R.string.token_the_issuer_has_frozen_x_it, name) }
        val notes = when {
            charged -> tr(
                R.string.token_the_issuer_s_x_fee_means,
                info.transferFeePercent, Tokens.sendMax(amount.value, ppb), name, amount.value,
            )
            dest == issuer -> tr(R.string.token_this_returns_the_tokens_to_their)
            else -> tr(R.string.token_they_receive_exactly_x_x, amount.value, name)
        }
        review.value = Rippling(info, notes)
    } catch (e: IllegalArgumentException) {
        problem.value = e.message
    } catch (e: NodeOffline) {
        problem.value = tr(R.string.token_can_t_reach_the_x_node, Chain.network.label)
    } catch (e: NodeError) {
        problem.value = tr(R.string.history_the_node_answered_x, e.message)
    } finally {
        busy.value = false
    }
}
