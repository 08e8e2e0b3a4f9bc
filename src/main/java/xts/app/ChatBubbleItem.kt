package xts.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import wallet.app.*

// In groups, others' lines are labelled with the sender's name, or a short address if unnamed.
@Composable
fun LazyItemScope.ChatBubbleItem(items: List<Messaging.Line>, i: Int, isGroup: Boolean, names: (String) -> String?) {
    val line = items[i]
    // Own lines and lines with an empty sender get no label.
    Bubble(line, if (isGroup && !line.fromMe && line.from.isNotEmpty()) names(line.from) ?: shortAddress(line.from) else null)
}
