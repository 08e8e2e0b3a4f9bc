/*
 * Hands a JSON transaction to the sender for autofilling.
 */
package xts.app

import kotlinx.serialization.json.JsonObject
import xts.tx.Sender

suspend fun autofillTx(sender: Sender, tx: JsonObject) = sender.autofill(tx)
