/*
 * Suspending pass-through that hands the callback, id, input, vault, wallet and screen state to
 * sendScreenSend.
 */
package xts.app

import androidx.compose.runtime.MutableState
import xts.vault.Vault
import wallet.app.*

internal suspend fun sendScreenSendRun18(onSent: () -> Unit, review: MutableState<OutTransfer?>, to: MutableState<String>, tag: MutableState<String>, status: MutableState<String?>, vault: Vault, id: String, step: MutableState<Step>, wallet: Vault.Wallet, memo: MutableState<String>, result: MutableState<String?>, input: String) {
    // Arguments keep their declared order and pass unchanged.
    sendScreenSend(onSent, review, to, tag, status, vault, id, step, wallet, memo, result, input)
}
