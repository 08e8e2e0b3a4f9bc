/*
 * Checks the typed app passcode off the main thread; on success it forgets the wallet, turns off
 * its messaging and fingerprint unlock and calls onGone, otherwise it sets a problem message.
 */
package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.AppLock
import xts.vault.Vault
import wallet.app.*

/** Forgets this wallet once the typed app passcode checks out. */
internal suspend fun confirmAppLock(
    vault: Vault,
    id: String,
    onGone: () -> Unit,
    lock: AppLock,
    typed: String,
    problem: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) { lock.check(typed) }
    when (result) {
        AppLock.Result.Ok -> {
            // Cleanup happens only for Ok; Wrong and Wait leave the wallet stored and just report.
            vault.forget(id)
            Messaging.switchOff(id)
            Fingers.store.disable(id)
            onGone()
        }

        is AppLock.Result.Wrong ->
            problem.value = tr(R.string.wallet_wrong_passcode)

        is AppLock.Result.Wait ->
            problem.value = tr(
                R.string.lock_too_many_wrong_passcodes_try_again,
                minutesText(result.untilMillis),
            )
    }
}
