package wallet.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import alneza.Client
import alneza.Groups
import alneza.Ledger
import alneza.RingStore
import xts.msg.HistoryTransfer
import xts.msg.KeyTransfer
import xts.msg.MessagingPrefs
import xts.msg.MsgKey
import xts.msg.MsgStore
import xts.node.Network
import xts.vault.Vault

object Messaging {

    private lateinit var store: MsgStore
    private lateinit var prefs: MessagingPrefs
    private var client: Client? = null
    private var memKey: MsgKey? = null
    private var wallet: Vault.Wallet? = null
    private val mainOf = mutableMapOf<String, String>()
    private var loopError: String = ""
    @Volatile var openChat: String? = null
        private set

    var state: State by mutableStateOf(State())
        private set

    var ask: Ask? by mutableStateOf(null)
        private set

    var openPeer: String? by mutableStateOf(null)
        private set

    /** True on devnet and mainnet. */
    val available: Boolean get() = Chain.network == Network.DEVNET || Chain.network == Network.MAINNET

    /** Number of message lines that could not be read. */
    val unreadableCount: Int get() = state.lines.count { it.status == Status.UNREADABLE }

    /** Chat key for a group id. */
    fun groupKey(id: ByteArray): String = "g:" + Groups.hexOf(id)

    /** A pending question to the user about a wallet, answered through [answer]. */
    class Ask(val walletId: String, val why: String?, val answer: y3.p_2<*>)

    /** Delivery state of a message line. */
    enum class Status {
        SENDING,
        SENT,
        CONFIRMED,
        FAILED,
        UNREADABLE
    }

    /** Readable status report of the messaging client, secrets excluded. */
    fun diagnostics(): String {
        // With no client, only this message is returned and nothing below is reported.
        val c = client ?: return tr(R.string.messaging_messaging_isn_t_running)

        val time = { s: Long -> Instant.ofEpochSecond(s).toString() }

        val sb = StringBuilder()

        sb.appendLine(tr(R.string.messaging_xts_x_x_now_x, "1.0.83", Chain.network.label, time(nowS().toLong())))

        sb.appendLine(tr(R.string.messaging_pays_from_x, c.address))

        sb.appendLine(tr(R.string.messaging_reading_keys_held) +

            c.ring.keys.entries.joinToString { (n, k) -> "#$n@${time(k.issued)}" }.ifEmpty { "none" })

        sb.appendLine(tr(R.string.messaging_next_key_due_x, time(c.ring.rotateAt)))

        // Only the first 8 characters of each cursor key are shown.
        sb.appendLine(tr(R.string.messaging_scan_cursors) +

            c.scanState.seen.entries.joinToString { (k, _) -> k.take(8) }

                .ifEmpty { tr(R.string.messaging_none_yet) })

        sb.appendLine(tr(R.string.messaging_messages_waiting_for_chunks_x, c.pending.size))

        sb.appendLine(tr(R.string.messaging_files_arriving) +

            c.partialFiles.entries.joinToString { (k, p) ->

                "$k ${p.file.mime} ${p.file.size}B ${p.file.chunks}ch"

            }.ifEmpty { "none" })

        sb.appendLine(tr(R.string.messaging_senders_not_looked_up_yet_x,

            c.unresolvedSenders.joinToString().ifEmpty { tr(R.string.word_none) }))

        sb.appendLine(tr(R.string.messaging_last_open_failure_x, c.lastFailure.ifEmpty { tr(R.string.word_none) }))

        sb.appendLine(tr(R.string.messaging_last_loop_error_x, loopError.ifEmpty { tr(R.string.word_none) }))

        sb.appendLine("chats: " + state.lines.groupBy { it.peer }.entries.joinToString { (p, ls) -> "$p:${ls.size}" })

        // Entries that map a key to itself are left out, so only real links are listed.
        sb.appendLine(tr(R.string.messaging_links_known) +

            mainOf.filter { (c, m) -> c != m }.entries.joinToString { (c, m) -> "$c->$m" }.ifEmpty { "none" })

        wallet?.let { w ->

            val pr = prefs.get(w.id)

            sb.appendLine(

                tr(R.string.messaging_signing_x_auto_signed_today_x, pr.signing, pr.cap.spentOn(today()), pr.cap.capDrops, memKey != null)

            )

        }

        sb.appendLine(tr(R.string.messaging_busy_x_ready_x_status_x, state.busy, state.ready, state.status.ifEmpty { "-" }))

        sb.append(

            tr(

                R.string.messaging_lines_here_x_files_x_unreadable,

                state.lines.size, state.lines.count { it.file != null }, state.lines.count { it.status == Status.UNREADABLE }

            )

        )

        return sb.toString()

    }

    /** How many days of history the held reading keys cover, at least one. */

    suspend fun historyMaxDays(wallet: Vault.Wallet): Int {

        // The live ring is used only when the running client belongs to this wallet. Otherwise the
        // stored ring is decoded, and with neither, 1 is returned.
        val ring = client?.takeIf { wallet.id == state.walletId }?.ring

            ?: store.ring(wallet.id).load()?.let { RingStore.decode(it, nowS().toLong()) }

            ?: return 1

        val oldest = ring.keys.values.minOfOrNull { it.issued } ?: return 1

        // Round up to whole days, minimum one.

        var days = ((nowS().toLong() - oldest + 86399) / 86400).toInt()

        // A oldest key issued 1 s ago gives (1 + 86399) / 86400 = 1 day, and 86401 s ago gives 2.
        // An issued time later than now can make the result 0 or negative, so it is raised to 1.
        if (days < 1) days = 1

        return days

    }

    /** Export the confirmed messages of roughly the last [days] days. */

    suspend fun exportHistory(wallet: Vault.Wallet, days: Int): HistoryTransfer.Export {

        val c = client ?: error(tr(R.string.messaging_messaging_isn_t_running_for_x, wallet.name))

        // The running client may belong to another wallet, and its ring and lines must not be
        // exported under this wallet.
        check(wallet.id == state.walletId) { tr(R.string.messaging_messaging_isn_t_running_for_x, wallet.name) }

        val s = store.setup(wallet.id) ?: error(tr(R.string.messaging_messaging_isn_t_on_for_this))

        val now = Ledger.currentLedger(c.rpc)

        // A day is taken as 86400 s at 3.9 s per ledger.

        val since = now - days * 86400L * 10 / 39

        // With days = 1 the window is 864000 / 39 = 22153 ledgers back from now. Only CONFIRMED
        // lines with a ledger in [since, now] are kept, so lines from a later ledger than the one
        // just read are left out.
        val kept = state.lines.filter {

            it.status == Status.CONFIRMED && it.ledger >= since && it.ledger <= now
        }

        val items = kept.map {

            HistoryTransfer.Item(it.peer, it.from, it.fromMe, it.ledger, it.text)
        }

        // An empty window fails with a message instead of producing an empty export.
        if (items.isEmpty()) error(trp(R.plurals.p_no_messages_days, days, days))

        return HistoryTransfer.export(s.identitySeed, s.payerAddress, items)
    }

    /** Export the reading keys, preferring the live ring over the stored one. */

    suspend fun exportKeys(vault: Vault, wallet: Vault.Wallet, password: String): KeyTransfer.Export {

        // Unlock the wallet off the main thread.
        withContext(Dispatchers.IO) { vault.unlock(wallet, password) }

        // Setup is read only after unlock has returned.
        val s = store.setup(wallet.id) ?: error(tr(R.string.messaging_messaging_isn_t_on_for_this))

        // This uses the same choice as historyMaxDays, but having no ring here is an error rather
        // than a default.
        val ring = client?.takeIf { wallet.id == state.walletId }?.ring
            ?: store.ring(wallet.id).load()?.let { RingStore.decode(it, nowS().toLong()) }
            ?: error(tr(R.string.messaging_no_prekeys_on_this_device))

        return KeyTransfer.export(s.identitySeed, ring, s.payerAddress, nowS().toLong())

    }
}
