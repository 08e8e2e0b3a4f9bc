package wallet.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import alneza.Client
import alneza.Ledger
import alneza.TxSigner
import xts.msg.MsgStore
import xts.node.WsNode
import xts.vault.Vault

/** Messaging operations: direct and group sends, files and group
 *  membership. The UI renders [state]. */
object Messaging {
    private var client: Client? = null
    private lateinit var store: MsgStore
    var openPeer: String? by mutableStateOf(null)
    private var nextId: Long = 0L

    enum class Status { SENDING, SENT, CONFIRMED, FAILED, UNREADABLE }

    // the open chat
    @Volatile private var openChat: String? = null
    fun setOpenChat(peer: String?) { openChat = peer }

    /** Starts a fresh state for [walletId] with lines 1..[unread] marked unread. */
    internal fun showUnread(walletId: String, unread: Int) {
        // An unread of 0 or less gives an empty list; 3 gives [1, 2, 3].
        state = State(walletId = walletId, unread = (1L..unread).toList())
    }

    // Poll eagerly after our own sends until this deadline (seconds).
    private var eagerUntil = 0.0

    /** Whether this wallet's separate payer differs from the payer the
     *  chain reports for it. false when the wallet has no separate payer
     *  or no saved setup; null = cannot tell (offline or query failed). */
    suspend fun needsLink(wallet: Vault.Wallet): Boolean? {
        if (wallet.messagingPayer != Vault.MessagingPayer.SEPARATE) return false
        val payerAddress = store.setup(wallet.id)?.payerAddress ?: return false
        val node: WsNode = Chain.node ?: return null  // offline: cannot tell
        // Any failed query yields null (cannot tell), never false.
        return try {
            withContext(Dispatchers.IO) {
                node.payerOf(wallet)
            } != payerAddress
        } catch (_: Exception) { null }
    }

    /** A stored file of the current wallet, by its handle. */
    fun openFile(handle: String) =
        state.walletId?.let { walletId -> store.file(walletId, handle) }

    suspend fun removeMember(group: String, member: String) {
        // Returns quietly, without throwing, when messaging isn't running.
        val client = Messaging.client ?: return
        action(null) { client.removeMember(group, member) }
        saveGroups(client)
    }

    suspend fun send(peer: String, text: String) {
        // Throws before any line is added, so nothing is left showing as SENDING.
        val client = Messaging.client
            ?: throw IllegalStateException(tr(R.string.messaging_messaging_isn_t_running_2))
        // The line shows as SENDING before the network call; its id is how update finds it
        // afterwards.
        val line = Line(nextId++, text, true, peer, Status.SENDING)
        state = state.copy(lines = state.lines + line)
        try {
            val sent: Ledger.Sent = action(null) { client.send(peer, text) }
            // Polling stays eager for 180 seconds after our own successful send.
            eagerUntil = nowS() + 180
            update(line.id) { it.copy(status = Status.SENT, unixTs = sent.unixTs) }
        } catch (e: TxSigner.Declined) {
            // A declined signature fails the line without any error text.
            update(line.id) { it.copy(status = Status.FAILED) }
        } catch (e: Client.NotSetUp) {
            update(line.id) { it.copy(status = Status.FAILED, error = e.message) }
        } catch (e: Exception) {
            update(line.id) { it.copy(status = Status.FAILED, error = e.message) }
        }
        // Runs after success and failure alike, so the final status is stored.
        persist()
    }

    suspend fun sendFile(peer: String, name: String, bytes: ByteArray) {
        val client = Messaging.client
            ?: throw IllegalStateException(tr(R.string.messaging_messaging_isn_t_running_2))
        // keep a local copy so the sent file can be reopened; a failed save doesn't stop the send
        val saved = try {
            // With no current wallet nothing is saved and the line has no reopenable file.
            state.walletId?.let { walletId -> store.saveFile(walletId, name, bytes) }
        } catch (_: Exception) { null }
        val line = Line(
            nextId++, tr(R.string.messaging_sending_x_x, name, size(bytes.size)), true, peer,
            Status.SENDING, file = saved,
        )
        state = state.copy(lines = state.lines + line)
        try {
            var sentParts = 0
            val parts: Int = action(null) { client.sendFile(peer, name, bytes) { sentParts++ } }
            eagerUntil = nowS() + 180
            update(line.id) {
                // SENT only if every part reported back; 3 of 4 parts sent gives FAILED even
                // without an exception.
                it.copy(status = if (sentParts == parts) Status.SENT else Status.FAILED)
            }
        } catch (e: TxSigner.Declined) {
            update(line.id) { it.copy(status = Status.FAILED) }
        } catch (e: Exception) {
            update(line.id) { it.copy(status = Status.FAILED, error = e.message) }
        } finally {
            // Clears progress whatever the outcome, so a failed or declined send leaves no
            // progress behind.
            state = state.copy(fileProgress = null)
        }
        persist()
    }

    /** Sends to a group ("g:" prefix) or, otherwise, directly to a peer. */
    suspend fun sendTo(to: String, text: String) {
        // Addresses starting with "g:" are groups; anything else goes to send, which does its own
        // client check.
        if (!to.startsWith("g:")) {
            send(to, text)
            return
        }
        val client = Messaging.client
            ?: throw IllegalStateException(tr(R.string.messaging_messaging_isn_t_running_2))
        val line = Line(nextId++, text, true, to, Status.SENDING)
        state = state.copy(lines = state.lines + line)
        try {
            val sent: Ledger.Sent = action(null) { client.sendGroup(to, text) }
            saveGroups(client)
            eagerUntil = nowS() + 180
            update(line.id) { it.copy(status = Status.SENT, unixTs = sent.unixTs) }
        } catch (e: TxSigner.Declined) {
            update(line.id) { it.copy(status = Status.FAILED) }
        } catch (e: Exception) {
            update(line.id) { it.copy(status = Status.FAILED, error = e.message) }
        }
        persist()
    }
}
