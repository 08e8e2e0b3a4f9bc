package xts.app

import kotlinx.serialization.json.JsonObject
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.sign.SignRequest
import xts.vault.Vault
import wallet.app.*

/**
 * Runs [checkWalletAndDestination] on the IO dispatcher and stores the warnings
 * in [extra] and the problems that must stop signing in [blockers].
 *
 * If the check itself fails, its error message is added as a warning.
 */
suspend fun checkTransaction(tx: JsonObject, request: SignRequest, wallet: Vault.Wallet,
    extra: MutableState<List<String>>, blockers: MutableState<List<String>>) {
    val warn = mutableListOf<String>()
    val block = mutableListOf<String>()
    try { withContext(Dispatchers.IO) { checkWalletAndDestination(tx, request, wallet, block, warn) } }
    catch (e: Exception) {
        // A failed check is reported as a warning, not as a blocker
        warn.add(tr(R.string.sign_couldn_t_check_everything_with_the, e.message))
    }
    extra.value = warn
    blockers.value = block
}
