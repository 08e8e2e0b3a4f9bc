/*
 * Changes an account's password or PIN on the IO dispatcher, then switches off its fingerprint
 * unlock, reloads the wallet and shows a note on the security screen.
 */
package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.Vault
import wallet.app.*

/** Changes this account's password or PIN, then switches fingerprint unlock off for it. */
internal suspend fun applyPasswordChange(
    old: String,
    f: Pair<String, Boolean>,
    id: String,
    vault: Vault,
    fresh: MutableState<Pair<String, Boolean>?>,
    w: MutableState<Vault.Wallet?>,
    mode: MutableState<Mode>,
    note: MutableState<String?>,
) {
    // A throw here skips everything below, leaving fingerprint unlock and the screen state as they
    // were.
    withContext(Dispatchers.IO) {
        vault.changePassword(id, old, f.first, pin = f.second)
    }
    // Read before disabling, so the note mentions fingerprint only when it was on.
    val on = Fingers.store.isOn(id)
    Fingers.store.disable(id)
    fresh.value = null
    w.value = vault.wallet(id)
    mode.value = Mode.SECURITY
    val renew = if (f.second) {
        R.string.wallet_pin_set_this_wallet_s_transactions
    } else {
        R.string.wallet_password_set_this_wallet_s_transactions
    }
    note.value = tr(renew) + if (on) {
        tr(R.string.wallet_fingerprint_was_switched_off_switch_it)
    } else {
        ""
    }
}
