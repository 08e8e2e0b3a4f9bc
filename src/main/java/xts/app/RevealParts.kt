package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.Vault

/** Opens the wallet with the typed password and shows its secret parts; the secret is wiped right after. */
internal suspend fun revealParts(
    vault: Vault,
    id: String,
    pw: String,
    shown: MutableState<List<String>?>,
) {
    val secret = withContext(Dispatchers.IO) { vault.open(id, pw) }
    // The finally wipes the secret even when reading its parts throws; a failed open leaves
    // nothing to wipe.
    val parts = try {
        secret.parts()
    } finally {
        secret.wipe()
    }
    shown.value = parts
}
