package xts.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.Vault
import wallet.app.*

/** Delete this account from this phone, for good. */
internal suspend fun removeWallet(
    pw: String,
    id: String,
    vault: Vault,
    onGone: () -> Unit,
) {
    withContext(Dispatchers.IO) { vault.remove(id, pw) }
    // Cleanup runs only after the vault removal succeeded; a throw skips it.
    Messaging.switchOff(id)
    Fingers.store.disable(id)
    onGone()
}
