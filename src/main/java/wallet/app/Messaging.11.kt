package wallet.app

import kotlinx.coroutines.CompletableDeferred
import xts.msg.KeyGate
import xts.msg.MessagingPrefs
import xts.msg.MsgKey
import xts.vault.Vault

object Messaging {
    private var actionKey: MsgKey? = null
    private var memKey: MsgKey? = null
    private lateinit var prefs: MessagingPrefs
    private var userAction: Boolean = false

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
        val detail: String = "",
        val from: String = "",
        val file: String? = null,
    )

    enum class Status { SENDING, SENT, CONFIRMED, FAILED, UNREADABLE }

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
            setAsk(ask)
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
        override fun record(drops: Long) = prefs.spend(w.id, drops, today())
    }
}
