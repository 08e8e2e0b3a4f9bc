package wallet.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import alneza.Client
import alneza.Crypto
import alneza.GroupStore
import xts.msg.Link
import xts.msg.MsgStore
import xts.msg.NodeRpc
import xts.msg.Payer
import xts.msg.WalletSigner
import xts.tx.TxKey
import xts.vault.Vault

object Messaging {

    private lateinit var store: MsgStore

    private var wallet: Vault.Wallet? = null
    private var client: Client? = null
    private var gate: Gate? = null
    private var gateVault: Vault? = null
    private var links: Link.Resolver? = null
    /** payer address → the address of the vault wallet it pays for, for wallets with a separate payer. */
    private val ownPayer = HashMap<String, String>()
    /** The started wallet's stored links, without pairs that point at each other. */
    private val mainOf = HashMap<String, String>()

    /** The node the running client was started on. */
    private var startedOn: Any? = null
    private var job: Job? = null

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
        val signer = WalletSigner(setup.payerAddress, setup.payerPubKey, gate, { settings.fee }, { settings.maxFee })
        val identity = Crypto.Identity(setup.identitySeed)
        val rpc = NodeRpc(node)
        val client = Client(identity, signer, rpc, settings, ring = store.ring(w.id))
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
            thread = lines,
            face = address,
            unread = unreadIds,
            groups = groupViews(client),
        )
        job = Chain.work.launch { client.listen() }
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
        val secret = withContext(Dispatchers.Default) { vault.secret(wallet, passphrase) }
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
        action(key) { client.announce() }
        state = state.copy(
            status = tr(R.string.messaging_messaging_is_on_people_can_now, wallet.name),
            success = true,
        )
    }

    /** A question about a wallet that waits on the user's answer. */
    class Ask(val walletId: String, val why: String?, val answer: CompletableDeferred<Boolean>)

    /** Counts of the keys, messages, files and groups brought over. */
    data class Brought(val keys: Int, val messages: Int, val files: Int, val groups: Int)
}
