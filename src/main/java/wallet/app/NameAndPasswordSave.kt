/*
 * Adds the wallet to the vault on the IO dispatcher, then clears the typed password and passes the
 * new wallet to onSaved. A duplicate wallet or any other failure becomes a problem message, and
 * busy is reset either way.
 */
package wallet.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.Vault
import xts.vault.WalletSecret

suspend fun nameAndPasswordSave(
    onSaved: (Vault.Wallet) -> Unit,
    vault: Vault,
    secret: WalletSecret,
    name: String,
    p1: MutableState<String>,
    usePin: MutableState<Boolean>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val w = withContext(Dispatchers.IO) { vault.add(secret, name, p1.value, pin = usePin.value) }
        // The password is cleared only after a successful add, so after a failure the typed value
        // stays for another attempt.
        p1.value = ""; onSaved(w)
    } catch (e: Vault.AlreadyAdded) { problem.value = tr(R.string.addwallet_this_wallet_is_already_here_as, e.existing.name) }
    catch (e: Exception) { problem.value = tr(R.string.addwallet_could_not_save_x, e.message) }
    finally { busy.value = false }
}
