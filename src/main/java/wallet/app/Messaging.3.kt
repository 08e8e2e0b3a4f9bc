package wallet.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import alneza.Client
import alneza.Ledger
import xts.msg.Link
import xts.msg.MsgKey
import xts.msg.MsgStore
import xts.node.AccountState
import xts.tx.Outcome
import xts.tx.Sender
import xts.tx.TxKey
import xts.tx.TxSigner

@Suppress("TooManyFunctions")
object Messaging {
    // Client used to look up identities on the ledger
    private var client: Client? = null

    // Identity links used to translate between main and messaging accounts
    var links: Link.Resolver? = null

    // The main account for each messaging account we've met, learned from identity links.
    private val mainOf = mutableMapOf<String, String>()

    /** Where learned identity links are kept. */
    private lateinit var store: MsgStore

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
        val msgInfo = withContext(Dispatchers.IO) { Chain.accountState(msgAccount) }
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
            val filled = withContext(Dispatchers.IO) { sender.fill(link) }
            val signed = TxSigner.sign(filled, with)
            val rejected: Outcome.Rejected? = withContext(Dispatchers.IO) { sender.submit(signed) as? Outcome.Rejected }
            if (rejected != null) {
                error(tr(R.string.messaging_the_link_was_refused_x, rejected.code))
            }
            val out: Outcome = withContext(Dispatchers.IO) { sender.waitFor(signed, filled) }
            // A final result that did not succeed also fails the whole link.
            if (out !is Outcome.Final || !out.success) {
                error(tr(R.string.messaging_the_link_didn_t_go_through, out))
            }
        }
        // Linking changes how accounts read back; drop cached links
        links?.clear()
    }

}
