package wallet.app

import android.content.Context
import alneza.Client
import alneza.History
import alneza.Wire
import xts.msg.MsgStore
import xts.vault.Vault

object Messaging {
    private var app: Context? = null

    @Volatile
    private var openChat: String? = null

    private lateinit var store: MsgStore

    private var wallet: Vault.Wallet? = null

    private var nextId = 0L

    // Looks up a display name for an address, or null when there is none.
    private var names: (String) -> String? = { null }

    enum class Status {
        SENDING,
        SENT,
        CONFIRMED,
        FAILED,

        /** A message that arrived but this device could not read. */
        UNREADABLE
    }

    private suspend fun drain(client: Client) {
        val files = client.drainFiles()
        learn(
            client.inbox.map { it.sender } + files.map { it.sender } +
                client.groups.values.flatMap { it.members }
        )
        val received = client.inbox.toList()
        client.inbox.clear()

        // Unreadable messages, minus those already on screen.
        val unreadable = client.drainUnreadable().map {
            Line(
                nextId++, tr(R.string.messaging_a_message_this_device_can_t), false,
                shown(it.sender), Status.UNREADABLE, it.ledgerIndex
            )
        }.filter { line ->
            state.lines.none {
                it.status == Status.UNREADABLE && it.peer == line.peer && it.ledger == line.ledger
            }
        }
        if (unreadable.isNotEmpty()) {
            state = state.copy(
                lines = (state.lines + unreadable).sortedWith(
                    compareBy<Line>({ if (it.ledger > 0L) it.ledger else Long.MAX_VALUE }, { it.id })
                )
            )
        }

        val walletId = state.walletId
        // Received files not yet shown, saved to the store; a file that can't be saved is skipped.
        val fileLines = files.mapNotNull { file ->
            val text = tr(R.string.messaging_file_x_x, file.name, size(file.bytes.size))
            val known = state.lines.any {
                it.file != null && it.peer == shown(file.sender) &&
                    it.ledger == file.ledgerIndex && it.text == text
            }
            if (known) return@mapNotNull null
            val path = if (walletId != null) {
                try {
                    store.saveFile(walletId, file.name, file.bytes.toByteArray())
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
            if (path == null) return@mapNotNull null
            Line(
                nextId++, tr(R.string.messaging_file_x_x, file.name, size(file.bytes.size)), false,
                shown(file.sender), Status.CONFIRMED, file.ledgerIndex, file = path
            )
        }
        saveGroups(client)
        if (received.isEmpty() && fileLines.isEmpty()) return

        val cleared = (if (walletId != null) store.clearedTo(walletId) else null) ?: emptyMap()
        // Group messages go to the group's conversation, the rest to the sender's.
        val incoming = received.map { message ->
            val peer = message.groupId?.let { groupKey(it) } ?: shown(message.sender)
            Line(
                nextId++, message.asText, false, peer, Status.CONFIRMED, message.ledgerIndex,
                from = shown(message.sender)
            )
        }.filter { line ->
            state.lines.none { !it.fromMe && it.ledger == line.ledger && it.text == line.text }
        } + fileLines
        // Drop anything at or before the point its conversation was cleared.
        val fresh = incoming.filter { it.ledger > (cleared[it.peer] ?: 0L) }

        state.walletId?.let { id ->
            received.maxOfOrNull { it.ledgerIndex }?.let { store.setSeenUpTo(id, it) }
        }
        if (fresh.isEmpty()) return

        val readable = fresh.filter { it.status != Status.UNREADABLE }
        if (Foreground.visible && readable.isNotEmpty()) {
            app?.let { context ->
                MessageCheck.alertInApp(context, readable.any { it.peer != openChat })
            }
        }
        if (!Foreground.visible) {
            val context = app
            val wallet = wallet
            if (context != null && wallet != null) {
                MessageCheck.notify(context, wallet, fresh.size, fresh.map { line ->
                    names(line.from.ifEmpty { line.peer }) ?: shortAddress(line.from.ifEmpty { line.peer })
                }.distinct())
            }
        }

        val readTo = (if (walletId != null) store.readTo(walletId) else null) ?: emptyMap()
        // Only lines past what was last read in their conversation count as unread.
        state = state.copy(
            lines = (state.lines + fresh).sortedWith(
                compareBy<Line>({ if (it.ledger > 0L) it.ledger else Long.MAX_VALUE }, { it.id })
            ),
            unread = state.unread + fresh.filter { it.ledger > (readTo[it.peer] ?: 0L) }.map { it.id }
        )
        persist()
    }

    // Stored text may start with a file marker ("f\u001f<file>\u001f") and then a sender marker ("s\u001f<from>\u001f").
    private fun fromStored(peer: String, message: History.StoredMessage): Line {
        var text = message.text
        var file: String? = null
        if (text.startsWith("f\u001f")) {
            val parts = text.split("\u001f", limit = 3)
            if (parts.size == 3) {
                file = parts[1]
                text = parts[2]
            }
        }
        var from = ""
        if (text.startsWith("s\u001f")) {
            val parts = text.split("\u001f", limit = 3)
            if (parts.size == 3) {
                from = parts[1]
                text = parts[2]
            }
        }
        return Line(
            nextId++, text, message.fromMe, peer, Status.CONFIRMED, message.ledgerIndex,
            from = from, file = file
        )
    }

    private fun groupIdOf(key: String): UByteArray = Wire.hexToBytes(key.removePrefix("g:"))

    private fun groupViews(client: Client): List<GroupView> =
        client.groups.values.map { group ->
            GroupView(
                groupKey(group.groupId),
                group.name.ifBlank { "Group" },
                group.members.map { shown(it) }.sorted()
            )
        }.sortedBy { it.name }
}
