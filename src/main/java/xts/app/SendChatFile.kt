package xts.app

import wallet.app.*

/** Send a file's raw bytes to [peer]. */
internal suspend fun sendChatFile(peer: String, name: String, bytes: ByteArray) {
    // Name and bytes pass through unchanged, with no size or type check.
    Messaging.sendFile(peer, name, bytes)
}
