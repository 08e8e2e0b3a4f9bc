package wallet.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.jvm.internal.Ref
import alneza.Client
import alneza.Crypto
import alneza.FileTransfer
import alneza.GroupStore
import alneza.Groups
import alneza.History
import alneza.Ledger
import alneza.PreKeys
import alneza.RingStore
import alneza.Settings
import alneza.TxSigner
import alneza.Wire
import xts.msg.HistoryTransfer
import xts.msg.KeyGate
import xts.msg.KeyTransfer
import xts.msg.Link
import xts.msg.MessagingPrefs
import xts.msg.MsgKey
import xts.msg.MsgStore
import xts.msg.NodeRpc
import xts.msg.Payer
import xts.msg.TransferBundle
import xts.msg.WalletSigner
import xts.node.AccountReader
import xts.node.AccountState
import xts.node.Network
import xts.node.WsNode
import xts.tx.Outcome
import xts.tx.Sender
import xts.tx.TxKey
import xts.vault.Vault

/**
 * Messaging over the XRP Ledger. The live [Client] and the message store are held here.
 */
@Suppress("TooManyFunctions")
object Messaging {

    // ---- types ----

    /** Delivery state of a message line. */
    enum class Status {
        SENDING,
        SENT,
        CONFIRMED,
        FAILED,

        /** A message that arrived but this device could not read. */
        UNREADABLE
    }

    /** One line of the conversation. */
    data class Line(
        val id: Long,
        val text: String,
        val fromMe: Boolean,
        val peer: String,
        val status: Status,
        val ledger: Long = 0,
        val hash: String = "",
        val lastLedger: Long = 0,
        val statusDetail: String = "",
        val from: String = "",
        val file: String? = null,
    )

    data class GroupView(val key: String, val name: String, val members: List<String>)

    data class State(
        val walletId: String? = null,
        val status: String = "",
        val ready: Boolean = false,
        val lines: List<Line> = emptyList(),
        val floatDrops: Long? = null,
        val published: Boolean? = null,
        val busy: Boolean = false,
        val myAddress: String = "",
        /** Ids of lines the user has not read yet. */
        val unread: Set<Long> = emptySet(),
        val groups: List<GroupView> = emptyList(),
        val fileProgress: String? = null,
        val success: Boolean = false,
    ) {
        /**
         * Peers are compared through canon, so differently written forms of one peer count
         * together.
         */
        fun unreadFrom(peer: String): Int =
            lines.count { it.id in unread && canon(it.peer) == canon(peer) }
    }

    // --------------------------------------------------------------- the key gate

    /** A key request waiting on the user's answer. */
    class Ask(val walletId: String, val why: String?, val answer: CompletableDeferred<MsgKey>)

    /** The [KeyGate] for wallet [w]. */
    class Gate(val w: Vault.Wallet, val vault: Vault) : KeyGate {
        override suspend fun ask(why: String?): MsgKey {
            // A key the user has already given is returned without asking again; actionKey is held
            // by the object, so every Gate shares it.
            actionKey?.let { return it }
            // Only ask the user while they are acting; otherwise decline.
            if (!userAction) {
                throw alneza.TxSigner.Declined(tr(R.string.messaging_waiting_until_you_send_something))
            }
            val ask = Ask(w.id, why, CompletableDeferred())
            Messaging.ask = ask
            // Wait for the answer and keep it for later requests.
            return ask.answer.await().also { actionKey = it }
        }

        /**
         * A key already given always wins; memKey is offered only when the wallet's signing mode
         * is ASK_ONCE, otherwise null.
         */
        override fun cached(): MsgKey? =
            actionKey ?: if (prefs.get(w.id).signing == MessagingPrefs.Signing.ASK_ONCE) memKey else null

        /**
         * The spending cap is checked against today's total, so the allowance resets when today()
         * changes.
         */
        override fun fits(drops: Long) = prefs.get(w.id).cap.fits(drops, today())

        /**
         * Adds the spend to today's total.
         */
        override fun record(drops: Long) = prefs.spend(w.id, today(), drops)
    }

    /** Counts of the keys, messages, files and groups brought over. */
    data class Brought(val keys: Int, val messages: Int, val files: Int, val groups: Int)

    private const val SEP = "\u001f"

    // ---- state ----

    var state by mutableStateOf(State())
        internal set

    var ask by mutableStateOf<Ask?>(null)
        private set

    var openPeer: String? by mutableStateOf(null)
        private set

    // ---- persistence + signing inputs ----

    /** Where this wallet's conversations, groups and read positions are kept. */
    private lateinit var store: MsgStore
    private lateinit var prefs: MessagingPrefs
    /** Resolves the address a typed one forwards to, when set. */
    private var links: Link.Resolver? = null

    private var app: Context? = null
    /** The wallet messaging last started for. */
    var wallet: Vault.Wallet? = null
        private set
    private var memKey: MsgKey? = null  // held in memory until lock()
    private var actionKey: MsgKey? = null
    private var gate: Gate? = null
    private var gateVault: Vault? = null

    // Client used to look up identities on the ledger
    private var client: Client? = null
    /**
     * Volatile so a write from one thread is seen by readers on other threads.
     */
    @Volatile
    var openChat: String? = null
    /** The node the running client was started on. */
    private var startedOn: Any? = null
    private var offline = false
    private var userAction = false

    private var job: Job? = null
    /** Maps an address to the one its lines are shown and filed under. */
    private val mainOf = mutableMapOf<String, String>()
    /** payer address → the address of the vault wallet it pays for, for wallets with a separate payer. */
    private val ownPayer = mutableMapOf<String, String>()
    private var nextId = 1L
    // Looks up a display name for an address, or null when there is none.
    var names: (String) -> String? = { null }
        private set
    private var loopError = ""

    // Poll eagerly after our own sends until this deadline (seconds).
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
                // On ASK_ONCE the key given is remembered until lock(), so later actions sign
                // without asking.
                if (prefs.get(wallet.id).signing == MessagingPrefs.Signing.ASK_ONCE) memKey = Messaging.actionKey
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
                    it.copy(status = Status.FAILED, statusDetail = tr(R.string.messaging_the_ledger_passed_it_by))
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

    // ---- receiving ----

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
        if (Foreground.INSTANCE.visible && readable.isNotEmpty()) {
            app?.let { context ->
                MessageCheck.alertInApp(context, readable.any { it.peer != openChat })
            }
        }
        if (!Foreground.INSTANCE.visible) {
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

    fun groupIdOf(key: String): UByteArray = Wire.hexToBytes(key.removePrefix("g:"))

    private fun groupViews(client: Client): List<GroupView> =
        client.groups.values.map { group ->
            GroupView(
                groupKey(group.groupId),
                group.name.ifBlank { "Group" },
                group.members.map { shown(it) }.sorted()
            )
        }.sortedBy { it.name }

    /** Learn the main account for any messaging account we haven't mapped yet. */
    private suspend fun learn(accounts: Collection<String>) {
        // Without a resolver or a client nothing is learned, and every account stays unmapped
        // until both are set.
        val back = links ?: return
        val link = client ?: return
        for (account in accounts) {
            // Accounts already mapped, including those mapped to themselves, are never looked up
            // again.
            if (account in mainOf) continue
            try {
                val pointer = back.back(account)
                if (pointer == account) {
                    // No back link: treat the account itself as the main one
                    mainOf[account] = account
                    continue
                }
                // Which side is the main account depends on how the identity is set up
                val pair = when (link.lookupIdentity(account)) {
                    is Ledger.IdentityLookup.Found -> account to pointer
                    is Ledger.IdentityLookup.NotSetUp -> pointer to account
                    is Ledger.IdentityLookup.CouldNotTell -> continue
                }
                val (messaging, main) = pair
                mainOf[messaging] = main
                // The main account maps to itself so it is not resolved again on its own.
                mainOf[main] = main
                val walletId = state.walletId
                // Without a wallet id the link is known only in memory and is not stored.
                if (walletId != null) store.addLink(walletId, messaging, main)
            } catch (e: Exception) {}
            // Unknown: leave it unmapped and try again next time
        }
    }

    /** Link a main account with its messaging wallet. */
    private suspend fun link(main: String, mainKey: TxKey, messaging: MsgKey) {
        val n = Chain.node
            ?: error(tr(R.string.messaging_not_connected))
        val sender = Sender(n)
        val msgAccount = messaging.address
        val txKey = when (messaging) {
            is MsgKey.Secp -> TxKey.Secp(messaging.keys)
            is MsgKey.Ed -> TxKey.Ed25519(messaging.wallet)
        }
        // The messaging wallet must be activated before it can have an identity
        val msgInfo = withContext(Dispatchers.IO) { AccountReader(n).read(msgAccount) }
        if (msgInfo !is AccountState.Active) {
            error(tr(R.string.messaging_the_messaging_wallet_isn_t_activated))
        }
        // A link needs both sides signing it
        val two = listOf(
            Link.accountSet(main, msgAccount) to mainKey,
            Link.accountSet(msgAccount, main) to txKey,
        )
        // The main account's transaction is sent first. Each must finish before the next is sent,
        // so a failure stops the messaging side from being sent.
        for ((link, with) in two) {
            val filled = withContext(Dispatchers.IO) { sender.autofill(link) }
            val signed = xts.tx.TxSigner.sign(filled, with)
            val rejected: Outcome.Rejected? = withContext(Dispatchers.IO) { sender.submit(signed) as? Outcome.Rejected }
            if (rejected != null) {
                error(tr(R.string.messaging_the_link_was_refused_x, rejected.code))
            }
            val out: Outcome = withContext(Dispatchers.IO) {
                sender.await(signed.hashHex, filled["LastLedgerSequence"]!!.jsonPrimitive.content.toLong())
            }
            // A final result that did not succeed also fails the whole link.
            if (out !is Outcome.Final || !out.success) {
                error(tr(R.string.messaging_the_link_didn_t_go_through, out))
            }
        }
        // Linking changes how accounts read back; drop cached links
        links?.clear()
    }

    suspend fun loop(client: Client) {
        // Setup runs as chained stages. Each later stage runs only while fail is still null, so
        // the first exception skips the rest and is reported once at the end.
        var fail: Exception? = try {
            if (!Ledger.batchEnabled(client.rpc)) {
                state = state.copy(status = tr(R.string.messaging_this_network_can_t_carry_messages))
                // This return exits before the final status update, so the unsupported-network
                // status stays shown.
                return
            }
            // Off mainnet, refresh the client's settings; a failure here is ignored.
            if (Chain.network != Network.MAINNET) {
                try {
                    client.refreshSettings(nowS().toLong())
                } catch (_: Exception) {
                }
            }
            null
        } catch (e: Exception) {
            e
        }
        if (fail == null) fail = try {
            state = state.copy(
                ready = true,
                status = ""
            )
            client.start(nowS())
            rekey()
            null
        } catch (e: Exception) {
            e
        }
        // Pace the loop: 2s while eager, 5s otherwise.
        if (fail == null) fail = try {
            var tick = 0
            var lastRecv = 0.0
            while (currentCoroutineContext().isActive) {
                try {
                    // Harvesting applies only with a key in memory and the wallet's signing
                    // preference set to ASK_ONCE.
                    val shouldHarvest = if (memKey != null) {
                        prefs.get(state.walletId.orEmpty()).signing == MessagingPrefs.Signing.ASK_ONCE
                    } else false
                    // Ticking is skipped while busy, and also when the ring is due, unless
                    // harvesting.
                    val ticked = if (!state.busy && (shouldHarvest || !client.ring.due(nowS().toLong()))) {
                        client.tick(nowS())
                    } else emptyList()
                    val now = nowS()
                    val hot = now < eagerUntil
                    // lastRecv starts at 0, so the first pass always receives; after that, every
                    // 4s while eager and every 15s otherwise.
                    if (now - lastRecv >= if (hot) 4.0 else 15.0) {
                        lastRecv = now
                        client.receive()
                    }
                    drain(client)
                    confirmSent(client)
                    // tick starts at 0, so refresh and rekey run on the first pass and then on
                    // every tenth, about every 50s at the 5s pace.
                    if (tick % 10 == 0) {
                        refresh(client)
                        rekey()
                    }
                    if (ticked.isNotEmpty()) refresh(client)
                    // Offline clears only after a whole pass succeeds; a declined signing leaves
                    // it unchanged.
                    if (offline) {
                        offline = false
                        state = state.copy(status = "")
                    } // connectivity restored
                } catch (_: TxSigner.Declined) {
                } catch (e: Exception) {
                    // Per-step failure: record it, mark the subsystem offline, and keep retrying.
                    loopError = "${LocalTime.now().toString().take(8)} ${e::class.simpleName}: ${e.message}"
                    offline = true
                    state = state.copy(status = tr(R.string.messaging_offline_x, e.message))
                }
                // Counted even after a failed pass, so the tenth-pass schedule keeps going.
                tick++
                delay(if (nowS() < eagerUntil) 2000L else 5000L)
            }
            null
        } catch (e: Exception) {
            e
        }
        fail?.let { x -> state = state.copy(status = tr(R.string.messaging_messaging_stopped_x, x.message)) }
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
            // published is true only when the wallet's own address has an identity record; a
            // failed lookup keeps the previous values.
            val found = Ledger.lookupIdentity(client.rpc, client.address) is Ledger.IdentityLookup.Found
            state = state.copy(
                floatDrops = balance,
                published = found,
            )
        } catch (_: Exception) {
        }
    }

    /** Reads the float and the published key again now, as after a top-up. */
    internal suspend fun refreshFloat() { client?.let { refresh(it) } }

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

    private fun fileSentLine(type: String, data: ByteArray, head: Ref.LongRef, parts: Int, drops: Ref.LongRef, m: Line): Line =
        m.copy(text = tr(R.string.messaging_file_x_x, type, size(data.size)), status = Status.CONFIRMED, ledger = head.element, statusDetail = tr(R.string.messaging_x_parts_x_drops, parts, drops.element))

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

    /**
     * Bundles this wallet's confirmed lines from roughly the last [days] days, together with the files
     * they reference and the wallet's groups, for transfer.
     */
    suspend fun buildBundle(wallet: Vault.Wallet, days: Int): ByteArray {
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
        val blobs = ids.mapNotNull { key -> store.file(wallet.id, key)?.let { key to (key to it) } }.toMap()
        val message = TransferBundle.Contents(
            ring = c.ring,
            items = threads.map { HistoryTransfer.Item(it.peer, it.from, it.fromMe, it.ledger, it.text) },
            files = blobs,
            itemFiles = files.filter { it.value in blobs },
            groups = store.groups(wallet.id),
        )
        // Built off the caller's dispatcher.
        return withContext(Dispatchers.Default) {
            TransferBundle.export(setup.identitySeed, setup.payerAddress, message, nowS().toLong())
        }
    }

    /**
     * Looks up the messaging identity behind [key]. Answers CouldNotTell when messaging isn't running
     * or the key can't be routed.
     */
    suspend fun canMessage(key: String): Ledger.IdentityLookup {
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
        val id = action(null) { c.createGroup(members.map { route(it) }, name) }
        saveGroups(c)
        return groupKey(id)
    }

    /** Declines the pending request, if there is one, and clears it. */
    fun decline() {
        ask?.answer?.completeExceptionally(alneza.TxSigner.Declined())
        ask = null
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

    /** True on devnet and mainnet. */
    val available: Boolean get() = Chain.network == Network.DEVNET || Chain.network == Network.MAINNET

    /** Number of message lines that could not be read. */
    val unreadableCount: Int get() = state.lines.count { it.status == Status.UNREADABLE }

    /** Chat key for a group id. */
    fun groupKey(id: UByteArray): String = "g:" + Groups.hexOf(id)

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

            c.partialFiles.entries.joinToString { partialFileLine(it) }.ifEmpty { "none" })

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

    suspend fun exportHistory(wallet: Vault.Wallet, days: Int): List<String> {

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

    suspend fun exportKeys(vault: Vault, wallet: Vault.Wallet, password: String): String {

        // Unlock the wallet off the main thread.
        withContext(Dispatchers.IO) { vault.open(wallet.id, password).wipe() }

        // Setup is read only after unlock has returned.
        val s = store.setup(wallet.id) ?: error(tr(R.string.messaging_messaging_isn_t_on_for_this))

        // This uses the same choice as historyMaxDays, but having no ring here is an error rather
        // than a default.
        val ring = client?.takeIf { wallet.id == state.walletId }?.ring
            ?: store.ring(wallet.id).load()?.let { RingStore.decode(it, nowS().toLong()) }
            ?: error(tr(R.string.messaging_no_prekeys_on_this_device))

        return KeyTransfer.export(s.identitySeed, ring, s.payerAddress, nowS().toLong())

    }

    fun importHistory(w: Vault.Wallet, code: String): Triple<Int, Int, Int> {
        val setup = store.setup(w.id)
            ?: error(tr(R.string.messaging_messaging_isn_t_on_for_this))
        val page = HistoryTransfer.import(code, setup.identitySeed, setup.payerAddress)
        // skip messages already here, so importing the same code twice adds nothing
        val known = if (state.walletId == w.id) state.lines
            else store.chats(w.id).flatMap { c -> c.messages.map { fromStored(c.address, it) } }
        // An imported item counts as known when peer, ledger, direction and text all match a line
        // already held, so two identical messages in one ledger collapse into one.
        val fresh = page.items.filter { item ->
            known.none { it.peer == item.conversation && it.ledger == item.ledger &&
                it.fromMe == item.fromMe && it.text == item.text }
        }.map { item ->
            Line(nextId++, item.text, item.fromMe, item.conversation, Status.CONFIRMED,
                item.ledger, from = item.from)
        }
        if (fresh.isNotEmpty()) {
            if (state.walletId == w.id) {
                // Lines sort by ledger first; within a ledger, in the order they were made.
                state = state.copy(lines = (state.lines + fresh)
                    .sortedWith(compareBy({ it.ledger }, { it.id })))
                persist()
            } else {
                // With another wallet active, only confirmed lines are written back, grouped by
                // peer and ordered by ledger, replacing that wallet's stored chats.
                val merged = (known + fresh).filter { it.status == Status.CONFIRMED }
                    .groupBy { it.peer }
                    .map { (peer, lines) ->
                        History.Conversation(peer, lines.sortedBy { it.ledger }
                            .map { toStored(it) })
                    }
                store.saveChats(w.id, merged)
            }
        }
        // The page index and total come from the code; the count is zero when every item was
        // already known.
        return Triple(page.index, page.total, fresh.size)
    }

    /**
     * Merges the pre-keys carried by [code] into this wallet's ring, saves the ring and
     * returns how many keys were added.
     */
    suspend fun importKeys(wallet: Vault.Wallet, code: String): Int {
        val setup = store.setup(wallet.id)
            ?: error(tr(R.string.messaging_messaging_isn_t_on_for_this))
        val ring = KeyTransfer.import(code, setup.identitySeed, setup.payerAddress,
            nowS().toLong())
        val stored = store.ring(wallet.id)
        // while this wallet is the active one, the running client's ring is the current one
        val live = client.takeIf { state.walletId == wallet.id }?.ring
        val current = live
            ?: stored.load()?.let { RingStore.decode(it, nowS().toLong()) }
            ?: PreKeys.Ring()
        val before = current.keys.size
        RingStore.merge(current, ring)
        stored.save(RingStore.encode(current))
        // Only keys new to the ring count; with 5 keys before and 8 after the merge, this returns
        // 3.
        val added = current.keys.size - before
        // restart the running client so it works with the merged ring
        val wal = Messaging.wallet?.takeIf { state.walletId == wallet.id }
        // The restart happens only when this wallet is active and a vault is held for it.
        if (wal != null && gateVault != null) {
            stop()
            start(wal, gateVault!!)
        }
        // sync eagerly for the next minute
        eagerUntil = nowS() + 60
        return added
    }

    /**
     * Opens a bundle made by [buildBundle] on another device and merges its keys, messages,
     * files and groups into this wallet's.
     */
    suspend fun applyBundle(w: Vault.Wallet, bytes: ByteArray): Brought {
        val setup = store.setup(w.id)
            ?: error(tr(R.string.messaging_messaging_isn_t_on_for_this))
        val c = withContext(Dispatchers.Default) {
            TransferBundle.import(bytes, setup.identitySeed, setup.payerAddress, nowS().toLong())
        }
        val active = state.walletId == w.id
        // keys: merged into the live ring while this wallet is the active one, else the stored one
        val stored = store.ring(w.id)
        val current = client.takeIf { active }?.ring
            ?: stored.load()?.let { RingStore.decode(it, nowS().toLong()) }
            ?: PreKeys.Ring()
        val before = current.keys.size
        RingStore.merge(current, c.ring)
        stored.save(RingStore.encode(current))
        val keys = current.keys.size - before
        // files: saved under this wallet; the lines point at the saved copies
        val saved = c.files.mapNotNull { (name, file) ->
            try {
                name to store.saveFile(w.id, file.first, file.second)
            } catch (e: Exception) {
                null
            }
        }.toMap()
        // messages: skip those already here, as importHistory does
        val known = if (active) state.lines
            else store.chats(w.id).flatMap { chat -> chat.messages.map { fromStored(chat.address, it) } }
        val fresh = c.items.withIndex().filter { (_, item) ->
            known.none { it.peer == item.conversation && it.ledger == item.ledger &&
                it.fromMe == item.fromMe && it.text == item.text }
        }.map { (i, item) ->
            Line(nextId++, item.text, item.fromMe, item.conversation, Status.CONFIRMED,
                item.ledger, from = item.from, file = c.itemFiles[i]?.let { saved[it] })
        }
        if (fresh.isNotEmpty()) {
            if (active) {
                state = state.copy(lines = (state.lines + fresh).sortedBy { it.ledger })
                persist()
            } else {
                val merged = (known + fresh).filter { it.status == Status.CONFIRMED }
                    .groupBy { it.peer }
                    .map { (peer, lines) ->
                        History.Conversation(peer, lines.sortedBy { it.ledger }
                            .map { toStored(it) })
                    }
                store.saveChats(w.id, merged)
            }
        }
        // groups: merged into the live ones, or into the stored ones
        val groups = c.groups?.let { GroupStore.decode(it) }.orEmpty()
        if (groups.isNotEmpty()) {
            val live = client.takeIf { active }
            if (live != null) {
                GroupStore.merge(live.groups, groups)
                saveGroups(live)
            } else {
                val all = mutableMapOf<String, Groups.Group>()
                store.groups(w.id)?.let { GroupStore.merge(all, GroupStore.decode(it)) }
                GroupStore.merge(all, groups)
                store.saveGroups(w.id, GroupStore.encode(all.values))
            }
        }
        // restart the running client so it works with the merged ring
        val wal = wallet?.takeIf { active }
        val vault = gateVault
        if (keys > 0 && wal != null && vault != null) {
            stop()
            start(wal, vault)
        }
        eagerUntil = nowS() + 60
        return Brought(keys, fresh.size, saved.size, groups.size)
    }

    fun init(store: MsgStore, prefs: MessagingPrefs, app: Context, names: (String) -> String?) {
        this.store = store
        this.prefs = prefs
        this.app = app.applicationContext
        this.names = names
    }

    /** Whether messaging has been set up for a wallet. */
    fun isSetUp(walletId: String): Boolean = store.setup(walletId) != null

    /**
     * Unlocks the wallet's secret with [code], derives the transaction key and the messaging
     * key from it and links messaging to the wallet's address. The secret and the
     * transaction key are wiped afterwards.
     */
    suspend fun linkNow(vault: Vault, wallet: Vault.Wallet, code: String) {
        val secret = withContext(Dispatchers.IO) {
            xts.app.linkNowSecret(vault, wallet, code)
        }
        val identityKey = secret.txKey()
        // The secret is wiped even when deriving the messaging key throws.
        val messagingKey = try {
            Payer.key(secret, wallet.messagingPayer)
        } finally {
            secret.wipe()
        }
        try {
            link(wallet.address, identityKey, messagingKey)
        } finally {
            (identityKey as? TxKey.Secp)?.keys?.wipe()
        }
        // Cached main-address lookups are dropped, so nameKey falls back to the payer map or the
        // address itself.
        mainOf.clear()
        state = state.copy(status = tr(
            R.string.messaging_linked_people_can_now_write_to, wallet.name))
    }

    /** Wipes the key held in memory and declines a pending ask. */
    fun lock() {
        memKey?.wipe()
        memKey = null
        // A caller awaiting the ask is declined rather than given a key.
        ask?.answer?.completeExceptionally(alneza.TxSigner.Declined())
        ask = null
    }

    fun markRead(peer: String) {
        val walletId = state.walletId
        // remember the newest ledger read from this peer
        if (walletId != null) {
            val highest = state.lines
                .filter { canon(it.peer) == canon(peer) && !it.fromMe }.maxOfOrNull { it.ledger }
            // With no incoming line from this peer, or only ledger 0, nothing is stored.
            if (highest != null && highest > 0) {
                store.setReadTo(walletId, peer, highest)
                store.setSeenUpTo(walletId, highest)
            }
        }
        val cleared = state.lines.filter { canon(it.peer) == canon(peer) }.map { it.id }.toSet()
        // Nothing is written when none of this peer's lines are unread.
        if (state.unread.none { it in cleared }) return
        state = state.copy(unread = state.unread - cleared)
        state.walletId?.let { id ->
            store.clearUnread(id)
            // The stored unread set is rebuilt from what remains, keyed as "peer|ledger".
            store.addUnread(id, state.lines
                .filter { it.id in state.unread }.map { "${it.peer}|${it.ledger}" })
        }
    }

    fun nameKey(address: String): String = mainOf[address] ?: ownPayer[address] ?: address

    /** Starts a fresh state for [walletId] with lines 1..[unread] marked unread. */
    internal fun showUnread(walletId: String, unread: Int) {
        // An unread of 0 or less gives an empty list; 3 gives [1, 2, 3].
        state = State(walletId = walletId, unread = (1L..unread).toSet())
    }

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
                Link.Resolver(node).forward(wallet.address)
            } != payerAddress
        } catch (_: Exception) { null }
    }

    /** A stored file of the current wallet, by its handle. */
    fun openFile(handle: String) =
        state.walletId?.let { walletId -> store.file(walletId, handle) }

    /** The name a stored file of the current wallet was kept under. */
    fun fileName(handle: String): String? = state.walletId?.let { walletId -> store.nameOf(walletId, handle) }

    suspend fun removeMember(group: String, member: String) {
        // Returns quietly, without throwing, when messaging isn't running.
        val client = Messaging.client ?: return
        action(null) { client.removeMember(groupIdOf(group), route(member)) }
        saveGroups(client)
    }

    /** Add [members] to the group [group]; each member goes as a route. */
    suspend fun addMembers(group: String, members: List<String>) {
        val client = Messaging.client ?: return
        action(null) { client.addMembers(groupIdOf(group), members.map { route(it) }) }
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
            val sent: Ledger.Sent = action(null) { client.send(route(peer), text) }
            // Polling stays eager for 180 seconds after our own successful send.
            eagerUntil = nowS() + 180
            update(line.id) { sentLine(sent, it) }
        } catch (e: TxSigner.Declined) {
            // A declined signature fails the line without any error text.
            update(line.id) { it.copy(status = Status.FAILED) }
        } catch (e: Client.NotSetUp) {
            update(line.id) { notSetUpLine(e, it) }
        } catch (e: Exception) {
            update(line.id) { exceptionLine(e, it) }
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
            // Each part is validated before the next is sent; the last part's ledger confirms the file.
            val head = Ref.LongRef(); val drops = Ref.LongRef()
            val parts: Int = action(null) { xts.app.sendFileParts(peer, name, bytes, client, head, drops) }
            eagerUntil = nowS() + 180
            update(line.id) { fileSentLine(name, bytes, head, parts, drops, it) }
        } catch (e: TxSigner.Declined) {
            update(line.id) { fileCancelledLine(it) }
        } catch (e: Exception) {
            update(line.id) { filePartialLine(e, it) }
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
            val sent: Ledger.Sent = action(null) { client.sendGroup(groupIdOf(to), text) }
            saveGroups(client)
            eagerUntil = nowS() + 180
            update(line.id) { sentToLine(sent, it) }
        } catch (e: TxSigner.Declined) {
            update(line.id) { it.copy(status = Status.FAILED) }
        } catch (e: Exception) {
            update(line.id) { exceptionToLine(e, it) }
        }
        persist()
    }

    fun start(w: Vault.Wallet, vault: Vault) {
        if (!available || !isSetUp(w.id)) {
            stop()
            return
        }
        val node = Chain.node
        if (node == null) {
            stop()
            return
        }
        // A remembered key belongs to the wallet it was given for.
        if (wallet?.id != w.id) { memKey?.wipe(); memKey = null }
        // Set before the running check, so the latest wallet is kept even when the early return
        // fires.
        wallet = w
        // Already running for this wallet on this node.
        if (state.walletId == w.id && job?.isActive == true && startedOn === node) return
        stop()
        // Compared by identity in the check above, so a different node object restarts the client.
        startedOn = node
        // Cannot be null, since isSetUp was checked above.
        val setup = store.setup(w.id)!!
        val settings = MsgNet.settings(Chain.network)
        val gate = Gate(w, vault)
        Messaging.gate = gate
        gateVault = vault
        val signer = WalletSigner(setup.payerAddress, setup.payerPubKey, gate, { poolOf(settings) }, { priceFor(settings, it) })
        val identity = Crypto.Identity(setup.identitySeed)
        val rpc = NodeRpc(node)
        val client = Client(identity, signer, rpc, settings, ringStorage = store.ring(w.id))
        Messaging.client = client
        links = Link.Resolver(node)
        mainOf.clear()
        val stored = store.links(w.id)
        // Drop pairs that link to each other both ways.
        val kept = stored.filter { (from, to) -> stored[to] != from }
        // Both halves of a mutual pair go, so {a→b, b→a, c→d} keeps only {c→d}; the store is
        // rewritten only when something was dropped.
        if (kept.size != stored.size) store.setLinks(w.id, kept)
        mainOf.putAll(kept)
        ownPayer.clear()
        for (other in vault.wallets()) {
            if (other.messagingPayer == Vault.MessagingPayer.SEPARATE) {
                // A payer equal to the wallet's own address is not recorded.
                store.setup(other.id)?.payerAddress
                    ?.takeIf { it != other.address }
                    ?.let { ownPayer[it] = other.address }
            }
        }
        try {
            store.groups(w.id)?.let { GroupStore.merge(client.groups, GroupStore.decode(it)) }
        } catch (e: Exception) {
            // Stored groups that cannot be read are left out.
        }
        val lines = store.chats(w.id)
            .flatMap { chat -> chat.messages.map { fromStored(chat.address, it) } }
            .sortedBy { it.ledger }
        val unread = store.unread(w.id)
        val walletId = w.id
        val address = w.address
        val readTo = store.readTo(w.id)
        // A message counts as unread only if it came from the peer, its "peer|ledger" key is in
        // the stored unread set, and its ledger is past that peer's read mark; a peer with no mark
        // reads as 0.
        val unreadIds = lines
            .filter { !it.fromMe && "${it.peer}|${it.ledger}" in unread && it.ledger > (readTo[it.peer] ?: 0L) }
            .map { it.id }
            .toSet()
        state = State(
            walletId = walletId,
            status = "Connecting\u2026",
            lines = lines,
            myAddress = address,
            unread = unreadIds,
            groups = groupViews(client),
        )
        job = Chain.work.launch { loop(client) }
    }

    fun stop() {
        job?.cancel()
        job = null
        client = null
        startedOn = null
        // Cancelling the pending answer releases whoever awaits it.
        ask?.answer?.cancel()
        ask = null
        state = State()
    }

    fun switchOff(walletId: String) {
        if (state.walletId == walletId) stop()
        store.forget(walletId)
    }

    suspend fun switchOn(vault: Vault, wallet: Vault.Wallet, passphrase: String) {
        val secret = withContext(Dispatchers.Default) { vault.open(wallet.id, passphrase) }
        val txKey = secret.txKey()
        // The secret is wiped even when setup or key derivation throws; txKey is taken out first
        // because the link below still needs it.
        val key = try {
            store.setUp(wallet.id, Payer.setup(secret, wallet.messagingPayer))
            Payer.key(secret, wallet.messagingPayer)
        } finally {
            secret.wipe()
        }
        // Whether the wallet already forwards to the messaging key's address.
        val linked = try {
            val node = Chain.node
            val forward = if (node == null) null else Link.Resolver(node).forward(wallet.address)
            forward == key.address
        } catch (e: Exception) {
            false
        }
        if (wallet.messagingPayer == Vault.MessagingPayer.SEPARATE && !linked) {
            try {
                link(wallet.address, txKey, key)
            } finally {
                (txKey as? TxKey.Secp)?.keys?.wipe()
            }
        }
        start(wallet, vault)
        // No client means start returned early, so nothing is announced.
        val client = Messaging.client ?: return
        action(key) { xts.app.switchOn(client) }
        state = state.copy(
            status = tr(R.string.messaging_messaging_is_on_people_can_now, wallet.name),
            success = true,
        )
    }
}
