/*
 * Waits on the sender for a signed transaction's hash, bounded by its own LastLedgerSequence.
 */
package xts.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import xts.tx.Sender
import xts.tx.SignedTx

suspend fun awaitLedgerCoroutine(sender: Sender, signed: SignedTx, tx: JsonObject): Any? {
        // Throws if the field is absent or not a whole number.
        return sender.await(signed.hashHex, tx["LastLedgerSequence"]!!.jsonPrimitive.content.toLong())
}
