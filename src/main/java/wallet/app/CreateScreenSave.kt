package wallet.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.Vault
import xts.vault.WalletSecret

// Saves the new wallet to the vault, then clears both typed password fields.
// Any failure is shown as a problem message; busy is always cleared at the end.
suspend fun createScreenSave(
    onSaved: (Vault.Wallet) -> Unit,
    vault: Vault,
    secret: WalletSecret,
    name: MutableState<String>,
    p1: MutableState<String>,
    usePin: MutableState<Boolean>,
    p2: MutableState<String>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // The vault write runs on the IO dispatcher; the name is trimmed but the password is
        // passed exactly as typed.
        val w = withContext(Dispatchers.IO) { vault.add(secret, name.value.trim(), p1.value, pin = usePin.value) }
        // Fields are cleared only after a successful add, so on failure the user can retry without
        // retyping.
        p1.value = ""; p2.value = ""
        onSaved(w)
    } catch (e: Vault.AlreadyAdded) {
        // Handled before the general branch so the user sees which existing wallet matches.
        problem.value = tr(R.string.addwallet_this_wallet_is_already_here_as, e.existing.name)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { problem.value = tr(R.string.addwallet_could_not_save_x, e.message) } finally { busy.value = false }
}
