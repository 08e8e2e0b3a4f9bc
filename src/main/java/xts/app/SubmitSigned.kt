/*
 * Submits an already signed transaction through the given sender.
 */
package xts.app

import xts.tx.Sender
import xts.tx.SignedTx

suspend fun submitSigned(sender: Sender, signed: SignedTx) = sender.submit(signed)
