package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Send one message on the IO dispatcher. On failure the note says why.
private suspend fun sendChatMessage(d: String, sent: MutableState<String?>) {
    // On success the value is whatever sendChatText returned; on failure it is the note.
    sent.value = try {
        withContext(Dispatchers.IO) { sendChatText(d) }
    } catch (e: Exception) {
        tr(R.string.messages_couldn_t_send_x, e.message)
    }
}
