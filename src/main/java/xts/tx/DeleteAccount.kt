package xts.tx

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Checks whether an account may be deleted, and builds the AccountDelete
 * transaction that sends what is left to a destination.
 */
object DeleteAccount {

    /** Ledgers that must pass after the account's sequence before it may be deleted. */
    const val WAIT_LEDGERS = 256

    /** Ledger entry types that do not block a delete. */
    val DELETABLE = setOf("Offer", "SignerList", "Ticket", "DepositPreauth", "NFTokenOffer")

    sealed class Blocker {
        /** It still owns things, counted by what they are. */
        data class Owns(val counts: Map<String, Int>) : Blocker()

        /** Too young. Ledgers left to wait. */
        data class TooRecent(val ledgers: Long) : Blocker()

        /** Nothing left to send; the fee would take the account with it. */
        data object NothingLeft : Blocker()

        /** The destination has asked not to be paid without a number saying who. */
        data object DestinationNeedsTag : Blocker()

        /** The destination is not there. */
        data object DestinationMissing : Blocker()

        /** The destination is the account itself. */
        data object SameAccount : Blocker()
    }

    /** What would happen, in numbers. */
    data class Plan(val balanceDrops: Long, val feeDrops: Long) {
        /** Everything that is not the fee. The reserve goes with it. */
        val sendsDrops: Long get() = balanceDrops - feeDrops
    }

    private const val REQUIRE_DEST_TAG = 0x0002_0000L

    /**
     * Whether this account may be deleted, and what that costs: the plan, and
     * every reason that stops the delete.
     */
    fun check(
        account: String,
        accountData: JsonObject,
        objects: List<JsonObject>,
        validatedLedger: Long,
        destination: String,
        destinationInfo: JsonObject?,
        destinationTag: Long?,
        fee: Long,
    ): Pair<Plan, List<Blocker>> {
        val blockers = mutableListOf<Blocker>()
        // Balance arrives as a string of drops. If it is missing or unreadable it counts as zero,
        // which raises NothingLeft for any fee of zero or more.
        val balance = (accountData["Balance"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L
        val sequence = (accountData["Sequence"] as? JsonPrimitive)?.longOrNull ?: 0L

        val owned = objects.mapNotNull { (it["LedgerEntryType"] as? JsonPrimitive)?.contentOrNull }
        // Only types outside DELETABLE count, and entries lacking LedgerEntryType are dropped. Two
        // RippleState and one Offer give Owns({RippleState=2}).
        val counts = owned.filterNot { it in DELETABLE }.groupingBy { it }.eachCount()
        if (counts.isNotEmpty()) blockers.add(Blocker.Owns(counts))

        // The sequence has to be WAIT_LEDGERS behind the validated ledger.
        val earliest = sequence + WAIT_LEDGERS
        // Sequence 1000 at validated ledger 1200 gives earliest 1256 and TooRecent(56). Equal
        // values pass.
        if (earliest > validatedLedger) blockers.add(Blocker.TooRecent(earliest - validatedLedger))

        // The self check comes first, so at most one destination blocker is added and
        // destinationInfo is not read in that case.
        if (destination == account) {
            blockers.add(Blocker.SameAccount)
        } else if (destinationInfo == null) {
            blockers.add(Blocker.DestinationMissing)
        } else {
            val destFlags = (destinationInfo["Flags"] as? JsonPrimitive)?.longOrNull ?: 0L
            // The bit is tested on its own, and any supplied tag, whatever its value, clears this
            // blocker.
            if (destFlags and REQUIRE_DEST_TAG != 0L && destinationTag == null)
                blockers.add(Blocker.DestinationNeedsTag)
        }

        // A balance equal to the fee also blocks, since nothing would be sent. The plan is
        // returned even when blocked, with every blocker collected rather than just the first.
        if (balance <= fee) blockers.add(Blocker.NothingLeft)
        return Plan(balance, fee) to blockers
    }

    /** The objects of an account_objects page, or none if it has no such array. */
    fun objectsOf(page: JsonObject): List<JsonObject> =
        (page["account_objects"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            .orEmpty()

    /** An unsigned AccountDelete transaction. */
    fun tx(account: String, destination: String, destinationTag: Long?, fee: Long): JsonObject =
        buildJsonObject {
            put("TransactionType", JsonPrimitive("AccountDelete"))
            put("Account", JsonPrimitive(account))
            put("Destination", JsonPrimitive(destination))
            if (destinationTag != null) put("DestinationTag", JsonPrimitive(destinationTag))
            put("Fee", JsonPrimitive(fee.toString()))
        }
}
