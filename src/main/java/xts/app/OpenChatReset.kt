package xts.app

import androidx.compose.runtime.DisposableEffectResult
import wallet.app.*

// Clears the open chat when leaving it, unless another chat took its place.
class OpenChatReset(private val peer: String) : DisposableEffectResult {
    /**
     * Compare first, so a chat opened since this one stays open.
     */
    override fun dispose() { if (Messaging.openChat == peer) Messaging.openChat = null }
}
