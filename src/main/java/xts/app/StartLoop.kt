package xts.app

import alneza.Client

private suspend fun startLoop(c: Client) {
    // Suspends here until Messaging's loop on this client returns.
    Messaging.loop(c)
}
