package xts.app

import alneza.Client

/**
 * Group text goes to the id derived from key, not to a route.
 */
private suspend fun sendToSent(c: Client, key: String, text: String) =
    c.sendGroup(Messaging.groupIdOf(key), text)
