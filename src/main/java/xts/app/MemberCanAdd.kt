/*
 * Checks an address through the messaging lookup; on success it hands the address to onAdd and
 * empties the address field, otherwise it stores an explanation.
 */
package xts.app

import androidx.compose.runtime.MutableState
import alneza.Ledger.IdentityLookup
import wallet.app.*

// Adds [a] only if it can receive messages; otherwise [problem] gets the reason.
internal suspend fun memberCanAdd(a: String, onAdd: (String) -> Unit, addr: MutableState<String>, problem: MutableState<String?>, busy: MutableState<Boolean>) {
    // Success leaves problem null, clearing any earlier message.
    problem.value = when (val r = Messaging.canMessage(a)) {
        is IdentityLookup.Found -> { onAdd(a); addr.value = ""; null }
        is IdentityLookup.NotSetUp ->
            if (r.accountExists) tr(R.string.messages_that_account_hasn_t_set_up) else tr(R.string.messages_that_address_isn_t_an_account_2)
        is IdentityLookup.CouldNotTell -> tr(R.string.messages_couldn_t_check_right_now_x, r.reason)
    }
    // Busy is cleared once, after whichever outcome applies.
    busy.value = false
}
