package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import wallet.app.*

// Send one message on the IO dispatcher. On failure the note says why.
internal suspend fun sendChatMessage(peer: String, d: String, sent: MutableState<String?>) {
    // On success the note is cleared; on failure it says why.
    sent.value = try {
        withContext(Dispatchers.IO) { sendChatText(peer, d) }
        null
    } catch (e: Exception) {
        tr(R.string.messages_couldn_t_send_x, e.message)
    }
}
