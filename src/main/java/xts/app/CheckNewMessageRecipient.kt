/*
 * Checks whether the trimmed recipient can be messaged, then either opens its conversation or
 * stores a translated reason in problem; busy is reset afterwards.
 */
package xts.app

import androidx.compose.runtime.MutableState
import alneza.Ledger
import wallet.app.*

suspend fun checkNewMessageRecipient(
    onOpen: (String) -> Unit,
    to: MutableState<String>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    problem.value =
        when (
            val lookup: Ledger.IdentityLookup = Messaging.canMessage(to.value.trim())
        ) {
            is Ledger.IdentityLookup.Found -> {
                onOpen(Messaging.nameKey(to.value.trim()))
                // Null clears any earlier problem, because this branch's value becomes
                // problem.value.
                null
            }

            is Ledger.IdentityLookup.NotSetUp ->
                if (lookup.accountExists) {
                    tr(R.string.messages_that_account_hasn_t_set_up)
                } else {
                    // No account exists at that address, so the message names the current
                    // network's label.
                    tr(R.string.messages_that_address_isn_t_an_account, Chain.network.label)
                }

            is Ledger.IdentityLookup.CouldNotTell ->
                tr(R.string.messages_couldn_t_check_right_now_x, lookup.reason)
        }

    busy.value = false
}
