package xts.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.Vault

/** Switches this account's key type, then hands on the wallet under its new id. */
internal suspend fun changeKeyType(
    pw: String,
    vault: Vault,
    id: String,
    toEd: Boolean,
    onGone: (Vault.Wallet) -> Unit,
) {
    val moved = withContext(Dispatchers.IO) { vault.changeKeyType(id, pw, toEd) }
    // Reached only when the change succeeded; a throw keeps the screen open.
    onGone(moved)
}
