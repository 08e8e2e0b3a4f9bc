/*
 * Hands the client to the messaging loop and returns when that call returns.
 */
package xts.app

import alneza.Client
import wallet.app.*

private suspend fun startLoop(c: Client) {
    Messaging.loop(c)
}
