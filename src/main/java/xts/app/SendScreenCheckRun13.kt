/*
 * Suspending extension on CoroutineScope that hands the wallet, vault, address book and screen
 * state holders to sendScreenCheck.
 */
package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import xts.vault.AddressBook
import xts.vault.Vault
import wallet.app.*

internal suspend fun CoroutineScope.sendScreenCheckRun13(
    wallet: Vault.Wallet, busy: MutableState<Boolean>, problem: MutableState<String?>, amount: MutableState<String>, to: MutableState<String>, tag: MutableState<String>, vault: Vault, book: AddressBook, noTagOk: MutableState<Boolean>, memo: MutableState<String>, review: MutableState<OutTransfer?>, step: MutableState<Step>
) {
    // Arguments pass in declared order, unchanged; the callee receives the caller's own
    // MutableState objects, so its writes reach the screen.
    sendScreenCheck(wallet, busy, problem, amount, to, tag, vault, book, noTagOk, memo, review, step)
}
