package xts.app

import androidx.compose.runtime.MutableState
import xts.vault.Vault
import wallet.app.*

// Link this wallet's messaging to the given text, then go back to the list.
internal suspend fun linkMessaging(
    s: String,
    vault: Vault,
    w: MutableState<Vault.Wallet?>,
    view: MutableState<View>,
) {
    // Throws if no wallet is selected; the view only changes after linking returns.
    Messaging.linkNow(vault, w.value!!, s)
    view.value = View.LIST
}
