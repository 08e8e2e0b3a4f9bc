package xts.app

import androidx.compose.runtime.MutableState
import xts.vault.Vault
import wallet.app.*

// Load the message history for the chosen days, start at the first page and move to step 4.
internal suspend fun moveOutHistory(
    wallet: Vault.Wallet, days: MutableState<Int>,
    pages: MutableState<List<String>>,
    page: MutableState<Int>, step: MutableState<Int>,
    problem: MutableState<String?>,
) {
    try {
        pages.value = Messaging.exportHistory(wallet, days.value)
        // Reset to the first page because the old index may not exist in the new list.
        page.value = 0; step.value = 4
    } catch (err: Exception) {
        problem.value = err.message
    }
}
