package xts.app

import alneza.Client
import wallet.app.*

/**
 * Group text goes to the id derived from key, not to a route.
 */
private suspend fun sendToSent(c: Client, key: String, text: String) =
    c.sendGroup(Messaging.groupIdOf(key), text)
