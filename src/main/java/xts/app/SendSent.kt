/*
 * Sends text to the recipient's route, first rotating the pre-key whenever the ring reports
 * rotation due.
 */
package xts.app

import alneza.Client
import wallet.app.*

private suspend fun sendSent(c: Client, to: String, text: String): Any? {
    if (c.ring.due(Messaging.nowS().toLong())) c.rotatePrekey(Messaging.nowS().toLong())
    return c.send(Messaging.route(to), text)
}
