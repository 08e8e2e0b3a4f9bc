package xts.app

import wallet.app.*

/** Send a chosen photo option to [peer]. */
internal suspend fun sendChatPhoto(peer: String, p: PhotoChoice, o: PhotoChoice.Option) {
    // The photo's name labels the file; the chosen option supplies the bytes.
    Messaging.sendFile(peer, p.name, o.bytes)
}
