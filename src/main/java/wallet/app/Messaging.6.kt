package wallet.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import alneza.Client
import alneza.Ledger
import xts.msg.HistoryTransfer
import xts.msg.MsgStore
import xts.msg.TransferBundle
import xts.vault.Vault

/**
 * Messaging over the XRP Ledger. The live [Client] and the message store are held here.
 */
object Messaging {

    /** A request waiting on your answer: the wallet it is for, why it was asked, and where the answer goes. */
    class Ask(val walletId: String, val why: String?, val answer: CompletableDeferred<Any>)

    private var client: Client? = null
    private lateinit var store: MsgStore

    enum class Status { SENDING, SENT, CONFIRMED, FAILED, UNREADABLE }

    /**
     * Bundles this wallet's confirmed lines from roughly the last [days] days, together with the files
     * they reference and the wallet's groups, for transfer.
     */
    suspend fun buildBundle(wallet: Vault.Wallet, days: Int): Any? {
        // The lines come from the history loaded in memory.
        val c = client
        // The in-memory lines must belong to this wallet, or another wallet's history would be
        // exported.
        if (c == null || state.walletId != wallet.id) {
            throw IllegalStateException(tr(R.string.messaging_messaging_isn_t_running_for_x, wallet.name))
        }
        val setup = store.setup(wallet.id)
            ?: throw IllegalStateException(tr(R.string.messaging_messaging_isn_t_on_for_this))
        val now = Ledger.currentLedger(c.rpc)
        // Ledgers are about 3.9 seconds apart, so days × 86,400 × 10 / 39 gives the ledger count.
        // For example, 1 day is 864,000 / 39 ≈ 22,153 ledgers. The value is widened to Long before
        // multiplying so large day counts can't overflow Int.
        val since = now - days.toLong() * 86_400 * 10 / 39   // about one ledger every 3.9 seconds
        // Only confirmed lines count, and both ends of the ledger range are inclusive.
        val threads = state.lines.filter { it.status == Status.CONFIRMED && it.ledger in since..now }
        // Every file the exported lines reference, keyed by the line's index.
        val files = threads.withIndex().filter { it.value.file != null }.associate { it.index to it.value.file!! }
        val ids = files.values.toSet()
        // A referenced file missing from the store is dropped here, and fileIndices is filtered to
        // match.
        val blobs = ids.mapNotNull { key -> store.file(wallet.id, key)?.let { key to it } }.toMap()
        val message = TransferBundle.Contents(
            ring = c.ring,
            threads = threads.map { HistoryTransfer.Item(it.peer, it.from, it.fromMe, it.ledger, it.text) },
            files = blobs,
            fileIndices = files.filter { it.value in blobs },
            groups = store.groups(wallet.id),
        )
        // Built off the caller's dispatcher.
        return withContext(Dispatchers.Default) { TransferBundle.export(setup, message) }
    }

    /**
     * Looks up the messaging identity behind [key]. Answers CouldNotTell when messaging isn't running
     * or the key can't be routed.
     */
    suspend fun canMessage(key: String): Any? {
        // Routing failures are returned as CouldNotTell rather than thrown.
        val c = client ?: return Ledger.IdentityLookup.CouldNotTell(tr(R.string.messaging_messaging_isn_t_running_2))
        val address = try {
            route(key)
        } catch (e: Exception) {
            return Ledger.IdentityLookup.CouldNotTell(e.message ?: tr(R.string.messaging_couldn_t_read_the_ledger))
        }
        return c.lookupIdentity(address)
    }

    /** Group keys ("g:" prefix) are kept as they are; any other peer is reduced to its name key. */
    fun canon(peer: String): String = if (!peer.startsWith("g:")) nameKey(peer) else peer

    /**
     * Creates a group named [name] with [members], saves the groups and returns the new group's key.
     */
    suspend fun createGroup(name: String, members: List<String>): String {
        val c = client ?: throw IllegalStateException(tr(R.string.messaging_messaging_isn_t_running_2))
        val id = action(null) { c.createGroup(members, name) }
        saveGroups(c)
        return groupKey(id)
    }

    /** Declines the pending request, if there is one, and clears it. */
    fun decline() {
        ask?.answer?.complete(alneza.TxSigner.Declined())
        setAsk(null)
    }

    /**
     * Deletes a chat locally: its lines and files are dropped, and it is marked cleared and read up to
     * its latest ledger under every name it was shown as.
     */
    fun deleteChat(peer: String) {
        val wallet = state.walletId ?: return
        val threads = state.lines.filter { canon(it.peer) == canon(peer) }
        // With no lines, or a latest ledger of 0, no cleared or read marks are written.
        val latest = threads.maxOfOrNull { it.ledger }?.takeIf { it > 0 }
        // Remember where the chat ended, under every name it was ever shown as.
        if (latest != null) {
            // The names are each line's raw peer, the given peer and its canonical form, with
            // duplicates removed.
            for (name in (threads.map { it.peer } + peer + canon(peer)).distinct()) {
                store.setClearedTo(wallet, name, latest)
                store.setReadTo(wallet, name, latest)
            }
        }
        // A file that can't be deleted is left behind.
        for (file in threads.mapNotNull { it.file }) try { store.deleteFile(wallet, file) } catch (e: Exception) {}
        val gone = threads.map { it.id }.toSet()
        state = state.copy(
            lines = state.lines.filterNot { it.id in gone },
            unread = state.unread - gone,
        )
        // Unread is rebuilt from the remaining lines as "peer|ledger" entries, so the deleted
        // chat's entries disappear.
        store.clearUnread(wallet)
        store.addUnread(wallet, state.lines.filter { it.id in state.unread }.map { "${it.peer}|${it.ledger}" })
        persist()
    }

}
