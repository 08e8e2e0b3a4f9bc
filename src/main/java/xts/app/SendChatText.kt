package xts.app

import wallet.app.*

/** Send a chat line to [peer]. */
internal suspend fun sendChatText(peer: String, text: String) { Messaging.sendTo(peer, text) }
