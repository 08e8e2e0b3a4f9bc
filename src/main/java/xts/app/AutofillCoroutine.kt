/*
 * Runs the suspending builder, then returns the sender's autofill result for that JSON.
 */
package xts.app

import kotlinx.serialization.json.JsonObject
import xts.tx.Sender

suspend fun autofillCoroutine(sender: Sender, build: suspend () -> JsonObject): Any? {
    val w = build()
    return sender.autofill(w)
}
