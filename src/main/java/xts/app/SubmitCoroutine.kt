/*
 * Submits an already signed transaction through the sender, returning its result.
 */
package xts.app

import xts.tx.Sender
import xts.tx.SignedTx

suspend fun submitCoroutine(sender: Sender, signed: SignedTx): Any? {
        return sender.submit(signed)
}
