package wallet.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import alneza.Client
import alneza.GroupStore
import alneza.History
import alneza.Ledger
import alneza.Settings
import xts.msg.Link
import xts.msg.MsgStore
import java.time.LocalDate
import kotlin.jvm.internal.Ref

object Messaging {

    private var client: Client? = null

    /** Resolves the address a typed one forwards to, when set. */
    private var links: Link.Resolver? = null

    /** Where this wallet's conversations, groups and read positions are kept. */
    private lateinit var store: MsgStore

    var state by mutableStateOf(State())
        internal set

    var ask by mutableStateOf<Ask?>(null)
        private set

    /** Maps an address to the one its lines are shown and filed under. */
    private val mainOf = mutableMapOf<String, String>()

    /** A pending question about a wallet; [why] explains it and [answer] receives the reply. */
    class Ask(val walletId: String, val why: String?, val answer: y3.p_2)

    enum class Status {
        SENDING,
        SENT,
        CONFIRMED,
        FAILED,
        UNREADABLE,
    }

    /** Current time in seconds since the epoch. */
    internal fun nowS(): Double = System.currentTimeMillis() / 1000.0

    /** Saves the confirmed lines of the current wallet, grouped by peer. */
    private fun persist() {
        val walletId = state.walletId ?: return
        // Only confirmed lines are kept, so sending, sent and failed lines are not saved.
        val settled = state.lines.filter { it.status == Status.CONFIRMED }
        val byPeer = settled.groupBy { it.peer }
        try {
            store.saveChats(walletId, byPeer.map { (peer, lines) ->
                History.Conversation(peer, lines.map { line -> toStored(line) })
            })
        } catch (_: Exception) {
        }
    }

    private suspend fun refresh(client: Client) {
        try {
            val balance = client.balanceDrops()
            // connected is true only when the wallet's own address has an identity record; a
            // failed lookup keeps the previous values.
            val found = Ledger.lookupIdentity(client.rpc, client.address) is Ledger.IdentityLookup.Found
            state = state.copy(
                balanceDrops = balance,
                connected = found,
            )
        } catch (_: Exception) {
        }
    }

    /** Files lines under the main addresses of their peers and senders, once those are known. */
    private suspend fun rekey() {
        // Look up every peer and sender address except groups and empty ones.
        val addrs = state.lines.flatMap { listOf(it.peer, it.from) }.filter { it.isNotEmpty() && !it.startsWith("g:") }.distinct()
        // Must run before the remapping below, so that mainAddressOf sees the addresses just
        // learned.
        learn(addrs)
        val rekeyed = state.lines.map { m ->
            m.copy(peer = mainAddressOf(m.peer), from = mainAddressOf(m.from))
        }
        // Nothing is written when no line moved, so repeat calls with the same mappings leave
        // state and storage untouched.
        if (rekeyed != state.lines) {
            val wid = state.walletId
            if (wid != null) {
                // Carry each moved peer's read and cleared positions over to its new key.
                val rt = store.readTo(wid)
                val rc = store.clearedTo(wid)
                // Positions are copied to the new key only; the entries under the old key stay in
                // the store.
                state.lines.map { it.peer }.distinct().forEach { old ->
                    val nk = mainAddressOf(old)
                    if (nk != old) {
                        rt[old]?.let { store.setReadTo(wid, nk, it) }
                        rc[old]?.let { store.setClearedTo(wid, nk, it) }
                    }
                }
            }
            // Incoming lines that now share peer, ledger and text are kept once.
            val seen = HashSet<String>(); val unique = rekeyed.filter { m -> if (m.fromMe || m.ledger <= 0) true else seen.add("${m.peer}|${m.ledger}|${m.text}") }
            state = state.copy(lines = unique)
            persist()
        }
    }

    /** A known address maps to its main; anything unknown (or a group/empty key) passes through. */
    private fun mainAddressOf(a: String): String = if (a.isEmpty() || a.startsWith("g:")) a else (mainOf[a] ?: a)

    /** Clears the client's private cached sequence number. */
    internal fun resetSequence(client: Client) {
        try {
            // If the field is absent or cannot be set, the exception is swallowed and the cached
            // value stays.
            Client::class.java.getDeclaredField("nextSeq").apply { isAccessible = true }.set(client, null)
        } catch (_: Exception) {
        }
    }

    /**
     * Picks the address to send to: the address [typed] forwards to, unless only [typed]
     * has an identity record. The other address of the pair is remembered in [mainOf].
     */
    internal suspend fun route(typed: String): String {
        val pair = links
        // With no resolver, or no forward for typed, main equals typed and nothing is recorded in
        // mainOf.
        val main = if (pair == null) typed else pair.forward(typed) ?: typed
        if (main != typed) {
            val client = Messaging.client
            if (client != null &&
                client.lookupIdentity(main) !is Ledger.IdentityLookup.Found &&
                client.lookupIdentity(typed) is Ledger.IdentityLookup.Found
            ) {
                // Here the lookup runs the other way: typed is kept for sending, and main is shown
                // and filed under typed.
                mainOf[typed] = main
                return typed
            }
        }
        // Lines arriving from main are filed under the address the user typed.
        if (main != typed) mainOf[main] = typed
        return main
    }

    /**
     * Duplicate pool entries collapse into one.
     */
    private fun poolOf(settings: Settings) = settings.pool.toSet()

    private fun priceFor(settings: Settings, n: Int): Int = settings.priceDrops(n)

    /** Persist groups to this wallet's own file, and reflect them on the screen. */
    private fun saveGroups(client: Client) {
        val wid = state.walletId ?: return
        // The screen below is updated even when saving fails.
        try {
            store.saveGroups(wid, GroupStore.encode(client.groups.values))
        } catch (_: Exception) {
        }
        val views = groupViews(client)
        // State is reassigned only when the group views changed.
        if (views != state.groups) state = state.copy(groups = views)
    }

    // Line updates applied after a send attempt.

    private fun sentLine(s: Ledger.Sent, m: Line): Line = m.copy(status = Status.SENT, hash = s.hash, lastLedger = s.lastLedger, statusDetail = tr(R.string.messaging_x_parts_x_drops, s.chunks, s.priceDrops))

    private fun cancelledLine(m: Line): Line = m.copy(status = Status.FAILED, statusDetail = tr(R.string.messaging_not_sent_you_cancelled))

    private fun notSetUpLine(e: Client.NotSetUp, m: Line): Line =
        m.copy(status = Status.FAILED, statusDetail = if (e.accountExists) tr(R.string.messaging_that_account_hasn_t_set_up) else tr(R.string.messages_that_address_isn_t_an_account, Chain.network.label))

    private fun exceptionLine(e: Exception, m: Line): Line =
        m.copy(status = Status.FAILED, statusDetail = e.message ?: tr(R.string.messaging_it_didn_t_send))

    private fun fileSentLine(type: String, data: ByteArray, head: Ref.LongRef, parts: Int, m: Line): Line =
        m.copy(text = tr(R.string.messaging_file_x_x, type, size(data.size)), status = Status.CONFIRMED, ledger = head.element, statusDetail = tr(R.string.messaging_x_parts, parts))

    private fun fileCancelledLine(m: Line): Line = m.copy(status = Status.FAILED, statusDetail = tr(R.string.messaging_not_sent_you_cancelled))

    private fun filePartialLine(e: Exception, m: Line): Line =
        m.copy(status = Status.FAILED, statusDetail = tr(R.string.messaging_stopped_partway_x_parts_already_sent, e.message))

    private fun sentToLine(c: Ledger.Sent, err: Line): Line = err.copy(status = Status.SENT, hash = c.hash, lastLedger = c.lastLedger)

    private fun cancelledToLine(err: Line): Line = err.copy(status = Status.FAILED, statusDetail = tr(R.string.messaging_not_sent_you_cancelled))

    private fun exceptionToLine(e: Exception, err: Line): Line =
        err.copy(status = Status.FAILED, statusDetail = e.message ?: tr(R.string.messaging_it_didn_t_send))

    /** The address shown for [peer]: its mapped address when known, else [peer] itself. */
    private fun shown(peer: String): String = mainOf[peer] ?: peer

    /** A byte count as text, in whole kilobytes from 1024 bytes up. */
    private fun size(bytes: Int): String = if (bytes < 1024) "$bytes bytes" else "${(bytes + 512) / 1024} KB"

    /** File name and sender, when set, are stored in front of the text between \u001f marks. */
    private fun toStored(line: Line): History.StoredMessage =
        History.StoredMessage(
            (if (line.file != null) "f\u001f${line.file}\u001f" else "") +
                (if (line.from.isNotEmpty() && line.from != line.peer) "s\u001f${line.from}\u001f" else "") +
                line.text,
            line.fromMe,
            line.ledger,
        )

    /**
     * Days since 1970-01-01 in the device's default time zone.
     */
    private fun today(): Long = LocalDate.now().toEpochDay()

    /** Replaces the line with [id] by what [change] makes of it. */
    private fun update(id: Long, change: (Line) -> Line) {
        // An unknown id leaves every line as it was; every line sharing the id is changed.
        state = state.copy(lines = state.lines.map { if (it.id == id) change(it) else it })
    }
}
