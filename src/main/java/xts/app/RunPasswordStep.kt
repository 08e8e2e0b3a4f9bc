/*
 * Runs a password-gated action with the typed password and turns known vault failures into a
 * problem message.
 */
package xts.app

import androidx.compose.runtime.MutableState
import xts.vault.Vault
import xts.vault.WrongPassword
import wallet.app.*

internal suspend fun runPasswordStep(
    run: suspend (String) -> Unit,
    pin: Boolean,
    pw: MutableState<String>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        run(pw.value)
        // The field is cleared on success and on a wrong password, but kept for the other failures
        // caught below.
        pw.value = ""
    } catch (e: WrongPassword) {
        problem.value = if (pin) tr(R.string.messages_wrong_pin) else tr(R.string.messages_wrong_password)
        pw.value = ""
    } catch (e: Vault.TryLater) {
        problem.value = tr(
            R.string.messages_too_many_wrong_tries_try_again,
            minutesText(e.untilMillis),
        )
    } catch (e: Vault.WeakPassword) {
        problem.value = tr(R.string.wallet_new_pin_or_password_x, e.message)
    } catch (e: Vault.AlreadyAdded) {
        problem.value = tr(R.string.wallet_that_account_is_already_here_as, e.existing.name)
    } finally {
        // Runs even when an uncaught exception escapes, so busy is reset either way.
        busy.value = false
    }
}
