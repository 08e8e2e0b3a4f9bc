package xts.app

import androidx.compose.runtime.MutableState
import xts.vault.Vault
import wallet.app.*

// Export the keys with the given passphrase, show the resulting code and move to step 1.
internal suspend fun moveOutExportKeys(
    pw: String, vault: Vault, wallet: Vault.Wallet,
    keyCode: MutableState<String>, step: MutableState<Int>,
) {
    val code = Messaging.exportKeys(vault, wallet, pw)
    keyCode.value = code
    // Reached only if the export succeeded; a throw leaves the step unchanged.
    step.value = 1
}
