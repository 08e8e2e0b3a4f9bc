package alneza

/**
 * Conversations kept on the device, stored as text with record, field and
 * unit separators between the parts.
 */
object History {
    /** How many messages are kept from each side of a conversation. */
    const val KEEP_PER_SIDE = 3
    private const val UNIT = "\u001D"
    private const val RECORD = "\u001E"
    private const val FIELD = "\u001F"

    class StoredMessage(val text: String, val fromMe: Boolean, val ledgerIndex: Long)
    class Conversation(val address: String, val messages: List<StoredMessage>)

    fun encode(conversations: List<Conversation>) =
        conversations.joinToString(RECORD) { conversation ->
            listOf(conversation.address, trim(conversation.messages.filter { it.ledgerIndex > 0L }).joinToString(UNIT) { message ->
                listOf(message.text.escape(), if (message.fromMe) "1" else "0", message.ledgerIndex.toString())
                    .joinToString(FIELD)
            }).joinToString(FIELD)
        }

    fun decode(blob: String): List<Conversation> {
        // A blank blob has no records.
        if (blob.isBlank()) return emptyList()
        return blob.split(RECORD).mapNotNull { record ->
            val fields = record.split(FIELD, limit = 2)
            if (fields.size != 2 || fields[0].isBlank()) return@mapNotNull null
            Conversation(
                fields[0],
                fields[1].split(UNIT).mapNotNull {
                    val f = it.split(FIELD)
                    // Lines without three fields or a numeric ledger index are dropped.
                    val at = f.takeIf { it.size == 3 }?.get(2)?.toLongOrNull()
                        ?: return@mapNotNull null
                    StoredMessage(f[0].unescape(), f[1] == "1", at)
                },
            )
        }
    }

    // Backslash escapes keep the separators out of the message text.
    private fun String.escape() = replace("\\", "\\\\")
        .replace(RECORD, "\\r").replace(FIELD, "\\f").replace(UNIT, "\\u")

    private fun String.unescape(): String {
        val out = StringBuilder()
        var i = 0
        while (i < length) {
            // A lone trailing backslash is kept as it is, and an unknown escape gives back the
            // escaped character.
            if (this[i] == '\\' && i + 1 < length) {
                out.append(when (this[i + 1]) {
                    'r' -> RECORD; 'f' -> FIELD; 'u' -> UNIT; '\\' -> "\\"; else -> this[i + 1]
                })
                i += 2
            } else {
                out.append(this[i]); i++
            }
        }
        return out.toString()
    }

    /** Keeps the last [KEEP_PER_SIDE] messages of each side, ordered by ledger index. */
    fun trim(messages: List<StoredMessage>): List<StoredMessage> {
        // Relies on the input order, so each side keeps its last three; with five of mine and one
        // of theirs, four remain.
        val myLines = messages.filter { it.fromMe }.takeLast(KEEP_PER_SIDE)
        val theirLines = messages.filterNot { it.fromMe }.takeLast(KEEP_PER_SIDE)
        return (myLines + theirLines).sortedBy { it.ledgerIndex }
    }
}
