package wallet.app

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import alneza.Client
import alneza.History
import alneza.PreKeys
import alneza.RingStore
import xts.msg.HistoryTransfer
import xts.msg.KeyTransfer
import xts.msg.MessagingPrefs
import xts.msg.MsgKey
import xts.msg.MsgStore
import xts.msg.Payer
import xts.tx.TxKey
import xts.vault.Vault

object Messaging {

    /** A pending request to unlock a wallet; [answer] is completed with null when messaging is locked. */
    class Ask(val walletId: String, val why: String?, val answer: CompletableDeferred<Any?>)

    private lateinit var store: MsgStore
    private lateinit var prefs: MessagingPrefs
    private var app: Context? = null
    private var names: ValueAction? = null

    private var client: Client? = null
    private var wallet: Vault.Wallet? = null
    private var gateVault: Vault? = null
    private var eagerUntil = 0.0
    private val mainOf = mutableMapOf<String, String>()
    private val ownPayer = mutableMapOf<String, String>()
    private var nextId = 0L
    private var memKey: MsgKey? = null  // held in memory until lock()

    enum class Status { SENDING, SENT, CONFIRMED, FAILED, UNREADABLE }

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
                // Lines sort by ledger first; within a ledger, confirmed lines order by their sort
                // value and the rest by local time.
                state = state.copy(lines = (state.lines + fresh)
                    .sortedWith(compareBy({ it.ledger }, { if (it.status == Status.CONFIRMED) it.sort else it.time })))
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

    fun init(store: MsgStore, prefs: MessagingPrefs, app: Context, names: ValueAction) {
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
            vault.secret(wallet, code)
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
        state = state.copy(notice = tr(
            R.string.messaging_linked_people_can_now_write_to, wallet.name))
    }

    /** Wipes the key held in memory and answers a pending ask with null. */
    fun lock() {
        memKey?.wipe()
        memKey = null
        // A caller awaiting the ask resumes with null rather than a key.
        ask?.answer?.complete(null)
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
}
