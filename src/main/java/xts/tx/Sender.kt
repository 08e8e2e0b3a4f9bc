package xts.tx

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import xts.i18n.Words
import xts.node.NodeError
import xts.node.NodeLink
import xts.node.NodeOffline
import xts.node.params

/**
 * Fills in, submits and watches signed transactions. Fee, sequence and the
 * `LastLedgerSequence` bound all come from the node.
 */
class Sender(private val node: NodeLink) {

    /**
     * @param feeOverride exact fee in drops, used instead of the transaction's own `Fee`
     *   or the node's recommendation.
     */
    suspend fun autofill(tx: JsonObject, feeOverride: Long? = null): JsonObject {
        val account = (tx["Account"] as? JsonPrimitive)?.content
            ?: error(Words.t("sender_no_account", "no Account"))
        val info = node.request(
            "account_info",
            params("account" to account, "ledger_index" to "current"),
        )
        val accountData = info["account_data"] as? JsonObject
        // Read from the current ledger, so the Sequence reflects transactions already in the open
        // ledger.
        val sequence = (accountData?.get("Sequence") as? JsonPrimitive)?.longOrNull
            ?: throw NodeOffline(Words.t("sender_account_info_had_no_sequence", "account_info had no Sequence"))

        val current = node.request("ledger_current")
        val openLedger = (current["ledger_current_index"] as? JsonPrimitive)?.longOrNull
            ?: throw NodeOffline(Words.t("sender_ledger_current_had_no_index", "ledger_current had no index"))

        // Precedence is the override, then the transaction's own Fee if it parses as a whole
        // number, then the node's recommendation.
        val fee = feeOverride ?: ((tx["Fee"] as? JsonPrimitive)?.contentOrNull
            ?.toLongOrNull() ?: fee())

        val m = tx.toMutableMap().apply {
            put("Sequence", JsonPrimitive(sequence))
            put("Fee", JsonPrimitive(fee.toString()))
            // The XRPL drops a transaction once validation passes this ledger. For example, open
            // ledger 1000 gives 1020.
            put("LastLedgerSequence", JsonPrimitive(openLedger + LEDGER_WINDOW))
            // An existing Flags value is kept. Only a missing one defaults to 0.
            if (!contains("Flags")) put("Flags", JsonPrimitive(0))
        }
        return JsonObject(m)
    }

    /**
     * Polls until the transaction is validated, its ledger bound has passed, or
     * `timeout` ms have been waited. `txnNotFound` only leads to a check of the
     * last validated ledger against `lastLedger`.
     */
    suspend fun await(
        hash: String, lastLedger: Long,
        timeout: Long = 120_000L, poll: Long = 2_000L,
    ): Outcome {
        var waited = 0L
        // Only the poll delays are counted, not request time. The defaults allow 61 attempts
        // (waited 0 to 120000), so real time runs longer.
        while (waited <= timeout) {
            try {
                val result = node.request("tx", params("transaction" to hash))
                if ((result["validated"] as? JsonPrimitive)?.content == "true") {
                    val meta = result["meta"] as? JsonObject
                    val final = (meta?.get("TransactionResult") as? JsonPrimitive)?.content ?: "unknown"
                    // A validated result without ledger_index reports ledger 0.
                    val ledger = (result["ledger_index"] as? JsonPrimitive)?.longOrNull ?: 0L
                    return Outcome.Final(final, ledger)
                }
            } catch (e: NodeOffline) {
                // Transient – keep polling within the bound.
            } catch (e: NodeError) {
                // Node errors other than txnNotFound end the wait. Errors from the ledger check
                // below are swallowed and polling continues.
                if (e.code != "txnNotFound") throw e
                try {
                    // Strictly greater, because the transaction can still land in ledger
                    // lastLedger itself. Only once the validated ledger is past that bound is it
                    // Expired.
                    if (validatedIndex() > lastLedger) return Outcome.Expired
                } catch (gateTransient: NodeOffline) { // The ledger gate keeps rolling.
                } catch (gateTransient: NodeError) { // The ledger gate keeps rolling.
                }
            }
            delay(poll)
            waited += poll
        }
        return Outcome.Unknown
    }

    private suspend fun validatedIndex(): Long {
        val info = node.request("server_info")
        val validatedLedger = (info["info"]?.jsonObject
            ?.get("validated_ledger") as? JsonObject)?.get("seq")
        return (validatedLedger as? JsonPrimitive)?.longOrNull
            ?: throw NodeOffline(Words.t("sender_server_info_had_no_validated_ledger", "server_info had no validated ledger"))
    }

    /**
     * Reads a destination account's flags from the last validated ledger; an account
     * the node does not know is [Destination.NotActivated].
     */
    suspend fun destination(address: String, ledgerSequence: Long): Destination {
        val info = try {
            node.request(
                "account_info",
                params("account" to address, "ledger_index" to "validated"),
            )
        } catch (e: NodeError) {
            if (e.code != "actNotFound") throw e
            return Destination.NotActivated(ledgerSequence)
        }
        val accountData = info["account_data"] as? JsonObject
            ?: throw NodeOffline(Words.t("accounts_account_info_had_no_account_data", "account_info had no account_data"))
        // Missing Flags reads as 0, so all three restrictions come back false.
        val flags = (accountData["Flags"] as? JsonPrimitive)?.longOrNull ?: 0L
        return Destination.Exists(
            requiresTag = flags and LSF_REQUIRE_DEST_TAG != 0L,
            refusesXrp = flags and LSF_DISALLOW_XRP != 0L,
            depositAuth = flags and LSF_DEPOSIT_AUTH != 0L,
        )
    }

    /** Recommended fee for one transaction, in drops. */
    suspend fun fee(): Long {
        val f = node.request("fee").get("drops") as? JsonObject
            ?: throw NodeOffline(Words.t("sender_fee_had_no_drops", "fee had no drops"))
        val base = feeDrops(f, "base_fee")
            ?: throw NodeOffline(Words.t("sender_fee_had_no_base_fee", "fee had no base_fee"))
        val open = feeDrops(f, "open_ledger_fee") ?: base
        // With open 30 this returns max(base, 30). With open 80 and base and minimum both 10 it
        // pays 20. A doubled fee above 5000 throws instead.
        if (open <= BUSY_FEE_DROPS) return maxOf(base, open)
        // Busy network: pay double the higher of base and minimum fee, up to MAX_FEE_DROPS.
        val minimum = feeDrops(f, "minimum_fee") ?: base
        val fee = 2 * maxOf(base, minimum)
        if (fee > MAX_FEE_DROPS) throw FeeTooHigh(fee)
        return fee
    }

    private fun feeDrops(f: JsonObject, key: String): Long? =
        (f[key] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()

    /** Broadcasts a signed transaction. A `null` result means the node accepted it. */
    suspend fun submit(tx: SignedTx): Outcome.Rejected? {
        val result = node.request("submit", params("tx_blob" to tx.blobHex))
        val engine = (result["engine_result"] as? JsonPrimitive)?.content
            ?: throw NodeOffline(Words.t("sender_submit_had_no_engine_result", "submit had no engine_result"))
        val message = (result["engine_result_message"] as? JsonPrimitive)?.content ?: engine
        // Only the tes, ter and tec result prefixes count as accepted here. Every other prefix is
        // returned as Rejected with the node's message, and the final outcome still comes from
        // await.
        val accepted = engine.startsWith("tes") || engine.startsWith("ter") || engine.startsWith("tec")
        return if (accepted) null else Outcome.Rejected(engine, message)
    }

    class FeeTooHigh(val drops: Long) : Exception(
        Words.t(
            "sender_the_network_fee_is_unusually_high",
            "the network fee is unusually high right now (%1\$s drops)",
            drops,
        ),
    )

    companion object {
        /** Ledgers past the current one that a transaction stays valid for; see `autofill`. */
        const val LEDGER_WINDOW: Int = 20

        /** Open-ledger fee, in drops, above which [fee] pays double the minimum fee. */
        const val BUSY_FEE_DROPS: Long = 50L

        /** Highest fee, in drops, that [fee] recommends; above it [FeeTooHigh] is thrown. */
        const val MAX_FEE_DROPS: Long = 5_000L

        /**
         * AccountRoot flag bits, tested against the account's Flags field.
         */
        private const val LSF_REQUIRE_DEST_TAG = 0x0002_0000L
        private const val LSF_DISALLOW_XRP = 0x0008_0000L
        private const val LSF_DEPOSIT_AUTH = 0x0100_0000L
    }
}
