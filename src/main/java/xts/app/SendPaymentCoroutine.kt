/*
 * Sends a token payment from the wallet, taking amount and memo from Compose state.
 */
package xts.app

import androidx.compose.runtime.MutableState
import xts.tx.Rippling
import xts.tx.Tokens
import xts.vault.Vault

suspend fun sendPaymentCoroutine(wallet: Vault.Wallet, dest: String, currency: String, issuer: String, rv: Rippling, tagValue: Long?, amountState: MutableState<String>, memoState: MutableState<String>): Any? {
        // Transfer rate comes from the issuer info; a blank memo, after trimming, is sent as null.
        return Tokens.payment(
        wallet.address, dest, currency, issuer,
        amountState.value, rv.info.transferRatePpb, tagValue,
        memoState.value.trim().ifEmpty { null },
        )
}
