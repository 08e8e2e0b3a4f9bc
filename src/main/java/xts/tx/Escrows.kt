package xts.tx

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import xts.i18n.Words
import xts.node.Accounts
import xts.node.NodeError
import xts.node.NodeLink
import xts.node.params
import xts.node.str
import java.math.BigDecimal

/**
 * Reads an account's escrows and builds the EscrowCreate and EscrowCancel
 * transactions. Ledger times are seconds since the Ripple epoch; everything
 * here takes and gives Unix seconds.
 */
object Escrows {

    /** Unix time of the Ripple epoch, 2000-01-01T00:00:00Z. */
    private const val RIPPLE_EPOCH = 946_684_800L

    /** Account-root flag: the issuer lets holders lock its token in escrows. */
    private const val LSF_ALLOW_TRUST_LINE_LOCKING = 0x40000000L

    /**
     * One escrow as read from the ledger. [sequence] is the creating transaction's sequence or
     * ticket, looked up only for escrows that can be cancelled.
     */
    data class Escrow(
        val owner: String,
        val destination: String,
        val amount: String,
        val finishAfterUnix: Long?,
        val cancelAfterUnix: Long?,
        val hasCondition: Boolean,
        val sequence: Long?,
    ) {
        /** The ledger releases only after the finish time and before the cancel time. */
        fun canFinish(now: Long): Boolean =
            (finishAfterUnix == null || now > finishAfterUnix) && (cancelAfterUnix == null || now <= cancelAfterUnix)

        /** Past the cancel time, and the creating transaction is known. */
        fun canCancel(now: Long): Boolean = cancelAfterUnix != null && now > cancelAfterUnix && sequence != null
    }

    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }

    /** Every escrow object of [address], as owner or as destination, following the markers. */
    private suspend fun objects(node: NodeLink, address: String): List<JsonObject> {
        val all = mutableListOf<JsonObject>()
        var marker: JsonElement? = null
        do {
            val args = mutableListOf<Pair<String, Any>>(
                "account" to address,
                "type" to "escrow",
                "ledger_index" to "validated",
                "limit" to 400,
            )
            marker?.let { args += "marker" to it }
            val page = node.request("account_objects", params(*args.toTypedArray())) as JsonObject
            (page["account_objects"] as? JsonArray)?.forEach { (it as? JsonObject)?.let(all::add) }
            marker = page["marker"]?.takeIf { it !is JsonNull }
        } while (marker != null)
        return all
    }

    /** The sequence (or ticket) of the EscrowCreate that made [o]. */
    private suspend fun sequenceOf(node: NodeLink, o: JsonObject): Long? {
        o.long("Sequence")?.let { return it }
        val hash = o.str("PreviousTxnID") ?: return null
        return try {
            val tx = node.request("tx", params("transaction" to hash)) as JsonObject
            val body = tx["tx_json"] as? JsonObject ?: tx
            if (body.str("TransactionType") != "EscrowCreate") return null
            body.long("Sequence")?.takeIf { it != 0L } ?: body.long("TicketSequence")
        } catch (e: NodeError) {
            null
        }
    }

    /** The escrows [address] made and the ones coming to it. */
    suspend fun list(node: NodeLink, address: String): List<Escrow> =
        objects(node, address).map { o ->
            val amount = o["Amount"]
            val drops = (amount as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
            val shown = if (drops != null) Accounts.formatXrp(drops) + " XRP"
            else (amount as? JsonObject)?.let { a ->
                (a.str("value") ?: "0") + " " + Accounts.currencyName(a.str("currency") ?: "", a.str("issuer"))
            } ?: ""
            Escrow(
                owner = o.str("Account") ?: "",
                destination = o.str("Destination") ?: "",
                amount = shown,
                finishAfterUnix = o.long("FinishAfter")?.plus(RIPPLE_EPOCH),
                cancelAfterUnix = o.long("CancelAfter")?.plus(RIPPLE_EPOCH),
                hasCondition = o.str("Condition") != null,
                sequence = if (o.long("CancelAfter") != null) sequenceOf(node, o) else null,
            )
        }

    /** XRP [address] has locked in escrows it made, in drops. */
    suspend fun lockedDrops(node: NodeLink, address: String): Long =
        objects(node, address)
            .filter { it.str("Account") == address }
            .sumOf { (it["Amount"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L }

    /** Whether [issuer] lets its token be locked in escrows; an issuer that isn't there does not. */
    suspend fun issuerAllows(node: NodeLink, issuer: String): Boolean {
        val info = try {
            node.request("account_info", params("account" to issuer, "ledger_index" to "validated")) as JsonObject
        } catch (e: NodeError) {
            if (e.code == "actNotFound") return false else throw e
        }
        val flags = (info["account_data"] as? JsonObject)?.long("Flags") ?: 0L
        return flags and LSF_ALLOW_TRUST_LINE_LOCKING != 0L
    }

    private fun fields(
        address: String,
        to: String,
        amount: JsonElement,
        finish: Long,
        cancelAt: Long?,
        tag: Long?,
        now: Long,
    ): JsonObject {
        require(finish > now) { Words.t("escrows_the_release_time_must_be_in", "The release time must be in the future.") }
        require(cancelAt == null || cancelAt > finish) {
            Words.t("escrows_the_cancel_time_must_be_after", "The cancel time must be after the release time.")
        }
        val m = mutableMapOf<String, JsonElement>(
            "TransactionType" to JsonPrimitive("EscrowCreate"),
            "Account" to JsonPrimitive(address),
            "Destination" to JsonPrimitive(to),
            "Amount" to amount,
            "FinishAfter" to JsonPrimitive(finish - RIPPLE_EPOCH),
        )
        cancelAt?.let { m["CancelAfter"] = JsonPrimitive(it - RIPPLE_EPOCH) }
        tag?.let {
            require(it in 0..0xFFFF_FFFFL) { Words.t("build_tag_out_of_range", "tag out of range") }
            m["DestinationTag"] = JsonPrimitive(it)
        }
        return JsonObject(m)
    }

    /** Lock [drops] for [to] until [finish], cancellable after [cancelAt] when given (Unix seconds). */
    fun create(address: String, to: String, drops: Long, finish: Long, cancelAt: Long?, tag: Long?, now: Long): JsonObject {
        require(drops > 0) { Words.t("escrows_enter_an_amount_more_than_zero", "Enter an amount more than zero.") }
        return fields(address, to, JsonPrimitive(drops.toString()), finish, cancelAt, tag, now)
    }

    /** Lock [amount] of [issuer]'s [currency] for [to]; the issuer must allow it. */
    fun createToken(
        address: String,
        to: String,
        currency: String,
        issuer: String,
        amount: BigDecimal,
        finish: Long,
        cancelAt: Long?,
        tag: Long?,
        now: Long,
    ): JsonObject {
        require(amount.signum() > 0) { Words.t("escrows_enter_an_amount_more_than_zero", "Enter an amount more than zero.") }
        return fields(address, to, Tokens.amount(currency, issuer, amount.stripTrailingZeros().toPlainString()), finish, cancelAt, tag, now)
    }

    /** Return [escrow] to its owner; any account may send it once the cancel time has passed. */
    fun cancel(address: String, escrow: Escrow): JsonObject {
        val sequence = escrow.sequence ?: throw IllegalStateException(
            Words.t("escrows_can_t_find_which_transaction_made", "Can't find which transaction made this escrow."),
        )
        return JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("EscrowCancel"),
                "Account" to JsonPrimitive(address),
                "Owner" to JsonPrimitive(escrow.owner),
                "OfferSequence" to JsonPrimitive(sequence),
            ),
        )
    }
}
