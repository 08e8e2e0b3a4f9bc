package xts.app

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.Vault
import wallet.app.*

/** Confirm the account first, then turn on opening it with the fingerprint. */
internal suspend fun enableFingerprint(
    activity: FragmentActivity,
    id: String,
    vault: Vault,
    w: MutableState<Vault.Wallet>,
    mode: MutableState<Mode>,
    note: MutableState<String?>,
    fingerProblem: MutableState<String?>,
    pw: String,
) {
    // Opening the wallet checks the password; the secret is wiped straight away.
    withContext(Dispatchers.IO) { vault.open(id, pw).wipe() }
    // Reached only after the password checked out, because a wrong one throws from open first.
    // The prompt belongs to the activity's fragments, so it is shown from the main thread.
    withContext(Dispatchers.Main) { Fingers.store.enable(
        activity,
        id,
        w.value.name,
        pw,
        {
            // Success callback; the failure one falls back to a generic message when no reason
            // comes.
            Fingers.store.setFingerFirst(id, true)
            mode.value = Mode.SECURITY
            note.value = tr(R.string.wallet_fingerprint_is_on_for_this_wallet)
        },
    ) { failure ->
        fingerProblem.value = failure ?: tr(R.string.wallet_not_switched_on)
    } }
}
