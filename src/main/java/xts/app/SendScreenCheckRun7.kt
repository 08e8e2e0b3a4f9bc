/*
 * Wraps sendScreenCheck as a suspending CoroutineScope extension, forwarding all twelve
 * parameters.
 */
package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import xts.vault.AddressBook
import xts.vault.Vault
import wallet.app.*

internal suspend fun CoroutineScope.sendScreenCheckRun7(
    wallet: Vault.Wallet, busy: MutableState<Boolean>, problem: MutableState<String?>, amount: MutableState<String>, to: MutableState<String>, tag: MutableState<String>, vault: Vault, book: AddressBook, noTagOk: MutableState<Boolean>, memo: MutableState<String>, review: MutableState<OutTransfer?>, step: MutableState<Step>
) {
    // No argument is checked, reordered or replaced here, so the shared state holders reach
    // sendScreenCheck exactly as given.
    sendScreenCheck(wallet, busy, problem, amount, to, tag, vault, book, noTagOk, memo, review, step)
}
