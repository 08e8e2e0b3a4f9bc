package wallet.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import alneza.Client
import alneza.FileTransfer
import alneza.Ledger
import alneza.PreKeys
import xts.msg.Link
import xts.msg.MessagingPrefs
import xts.msg.MsgKey
import xts.msg.MsgStore
import xts.vault.Vault

object Messaging {

    // ---- types ----

    enum class Status { SENDING, SENT, CONFIRMED, FAILED, UNREADABLE }

    private const val SEP = "\u001f"

    // ---- state ----

    var state by mutableStateOf(State())
        internal set

    var ask by mutableStateOf<Any?>(null)
        private set

    var openPeer by mutableStateOf<Any?>(null)
        private set

    // ---- persistence + signing inputs ----

    private var store: MsgStore? = null
    private lateinit var prefs: MessagingPrefs
    private var links: Link.Resolver? = null

    private var app: Context? = null
    private var wallet: Vault.Wallet? = null
    private var memKey: MsgKey? = null
    private var actionKey: MsgKey? = null
    private var gate: Gate? = null
    private lateinit var gateVault: Vault

    private var client: Client? = null
    /**
     * Volatile so a write from one thread is seen by readers on other threads.
     */
    @Volatile
    private var openChat: String? = null
    private var startedOn: Any? = null
    private var offline = false
    private var userAction = false

    private var job: Job? = null
    private val mainOf = mutableMapOf<String, String>()
    private val ownPayer = mutableMapOf<String, String>()
    private var nextId = 1L
    private var names: (String) -> String? = { null }
    private var loopError = ""

    private var eagerUntil = 0.0

    // ---- actions ----

    /** Runs [block] as a user action. Without a key of its own it asks the gate for one, unless
     * the wallet signs with a remembered key; a key other than the remembered one is wiped when
     * the action ends, whatever its outcome. */
    private suspend fun <T> action(actionKey: MsgKey?, block: suspend () -> T): T {
        userAction = true
        Messaging.actionKey = actionKey
        state = state.copy(busy = true)
        try {
            val wallet = Messaging.wallet
            // The gate is asked only when no key was passed in and the wallet is not on ASK_ONCE
            // with a remembered key. Without a wallet nothing is asked.
            if (Messaging.actionKey == null && wallet != null &&
                !(prefs.get(wallet.id).signing == MessagingPrefs.Signing.ASK_ONCE && memKey != null)
            ) {
                Messaging.actionKey = gate?.ask(null)
            }
            return block()
        } finally {
            userAction = false
            val key = Messaging.actionKey
            // Identity check: the remembered key stays alive across actions, and every other key,
            // whether passed in or from the gate, is wiped here.
            if (key != null && key !== memKey) key.wipe()
            Messaging.actionKey = null
            state = state.copy(busy = false)
        }
    }

    /** Polls every 2s until the transaction is validated, or until the ledger has moved past
     * [lastLedger] so it can no longer be; then answers with one final lookup. */
    internal suspend fun awaitValidated(client: Client, hash: String, lastLedger: Long): Long? {
        while (true) {
            Ledger.validatedAt(client.rpc, hash)?.let { return it }
            val current = try {
                Ledger.currentLedger(client.rpc)
            } catch (e: Exception) {
                // 0 turns the expiry test into an empty range, so polling continues.
                0L
            }
            // 0 as lastLedger means no expiry, and a failed ledger lookup makes current 0, so both
            // keep polling. Otherwise it gives up one ledger later than confirmSent: with
            // lastLedger 100 it polls on at current 101 and makes the final lookup at 102.
            if (lastLedger in 1 until current - 1) return Ledger.validatedAt(client.rpc, hash)
            delay(2000)
        }
    }

    /** Settles sent lines: validated ones become confirmed, ones whose last ledger has passed
     * become failed and reset the sequence. */
    private suspend fun confirmSent(client: Client) {
        val pending = state.lines.filter { it.status == Status.SENT && it.hash.isNotBlank() }
        if (pending.isEmpty()) return
        val current = try {
            Ledger.currentLedger(client.rpc)
        } catch (e: Exception) {
            0L
        }
        for (line in pending) {
            val validated = Ledger.validatedAt(client.rpc, line.hash)
            if (validated != null) {
                update(line.id) { it.copy(status = Status.CONFIRMED, ledger = validated) }
            } else if (line.lastLedger in 1 until current) {
                update(line.id) {
                    it.copy(status = Status.FAILED, error = tr(R.string.messaging_the_ledger_passed_it_by))
                }
                // Runs once for each line failed in this pass.
                resetSequence(client)
            }
        }
        persist()
    }

    // ---- diagnostics text ----

    private fun shortTime(epochSecond: Long): String =
        Instant.ofEpochSecond(epochSecond).atZone(ZoneId.systemDefault()).toLocalDateTime().toString().take(16)

    private fun preKeyLine(issuedText: (Long) -> String, entry: Map.Entry<String, PreKeys.PreKey>): CharSequence {
        val (id, preKey) = entry
        return id.take(8) + " (made " + issuedText(preKey.issued) + ")"
    }

    private fun shortPair(entry: Map.Entry<String, Any?>): CharSequence =
        entry.key.take(6) + "=" + entry.value

    private fun partialFileLine(entry: Map.Entry<String, Client.PartialFile>): CharSequence {
        val (id, file) = entry
        val part: FileTransfer.Part? = file.parts.values.firstOrNull()
        // The count is taken from one part only. A file with no parts shows a total of 0.
        val total = part?.count ?: 0
        return tr(R.string.messaging_x_from_x_x_of_x, id.take(8), file.sender.take(8), file.parts.size, total)
    }

    private fun shortId(id: String): CharSequence = id.take(8)

    private fun threadLine(entry: Map.Entry<String, List<Line>>): CharSequence {
        val (key, lines) = entry
        val short = key.take(8)
        // a thread filed under another spelling points to its canonical id
        val moved = if (canon(key) != key) "->" + canon(key).take(8) else ""
        return "$short$moved (${lines.size}, ${lines.count { it.fromMe }} sent)"
    }

    private fun movedLine(entry: Map.Entry<String, String>): CharSequence =
        "${entry.key.take(8)}->${entry.value.take(8)}"
}
