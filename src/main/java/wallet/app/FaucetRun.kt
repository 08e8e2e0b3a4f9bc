/*
 * Requests faucet funds for an address, shows the result in note, polls through retry, and always
 * clears funding when done.
 */
package wallet.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun runFaucet(
    address: String,
    note: MutableState<String>,
    retry: () -> Unit,
    funding: MutableState<Boolean>,
) {
    try {
        val amount = withContext(Dispatchers.IO) { Chain.faucet(address) }
        note.value = tr(R.string.home_the_faucet_is_sending_x_test,
            if (amount > 0) "$amount " else "")
        // Four polls four seconds apart, sixteen seconds in all.
        repeat(4) { delay(4_000); retry() }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not shown as a faucet error.
        throw e
    } catch (e: Exception) {
        note.value = tr(R.string.home_the_x_faucet_didn_t_work, Chain.network.label, e.message)
    } finally {
        funding.value = false
    }
}
