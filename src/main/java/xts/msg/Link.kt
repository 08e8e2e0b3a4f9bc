package xts.msg

import kotlin.time.TimeSource
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import alneza.Xrpl
import xts.node.NodeError
import xts.node.NodeLink
import xts.node.params

/*
 * Wallet locator helpers. The pointer is an AccountSet field that
 * holds the hex of a 32-byte locator:
 *
 *   locator = "XTSM" || 0x01                 5 bytes
 *          || target account ID             20 bytes
 *          || zeros                          7 bytes
 *
 * Stored on the chain as AccountSet.WalletLocator = hex(locator).
 */
object Link {
    /** "XTSM" plus the layout version byte, 1. */
    private val TAG = byteArrayOf(0x58, 0x54, 0x53, 0x4D, 0x01)

    /** Builds the AccountSet that points [account] at [other]. */
    fun accountSet(account: String, other: String): JsonObject {
        return JsonObject(mapOf(
            "TransactionType" to JsonPrimitive("AccountSet"),
            "Account" to JsonPrimitive(account),
            "WalletLocator" to JsonPrimitive(locator(other)),
        ))
    }

    /** Removes a pointer by writing sixty-four zeros. */
    fun clear(account: String): JsonObject = JsonObject(mapOf(
        "TransactionType" to JsonPrimitive("AccountSet"),
        "Account" to JsonPrimitive(account),
        "WalletLocator" to JsonPrimitive("0".repeat(64)),
    ))

    /** The locator pointing to [address]: the marker, then the 20-byte
     *  account ID, then zeros up to 32 bytes, as uppercase hex. */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun locator(address: String): String {
        // A fresh array is all zeros, so bytes 25 to 31 already hold the required padding.
        val bytes = ByteArray(32)
        TAG.copyInto(bytes, 0)
        // The account ID starts at offset 5, right after the tag.
        Xrpl.decodeAddress(address).toByteArray().copyInto(bytes, TAG.size)
        // Unsigned view so a byte such as 0xAB prints as "ab" rather than the signed "-55". The
        // padStart keeps 0x05 as "05", giving exactly 64 characters.
        return bytes.asUByteArray().joinToString("") {
            it.toString(16).padStart(2, '0')
        }.uppercase()
    }

    /** Follows a pointer, or returns null where there is none. An
     *  account that does not exist is a normal answer rather than an
     *  error, so "actNotFound" maps to null. */
    suspend fun pointer(link: NodeLink, address: String): String? {
        return try {
            val result = link.request(
                "account_info",
                params("account" to address, "ledger_index" to "validated"),
            )
            val data = result["account_data"] as? JsonObject
            target((data?.get("WalletLocator") as? JsonPrimitive)?.contentOrNull)
        } catch (e: NodeError) {
            // Other node errors propagate, so a failed query is never read as an absent pointer.
            if (e.code != "actNotFound") throw e
            null
        }
    }

    /** Reads a locator back to a target account. Anything that is not
     *  a valid pointer comes back null rather than throwing. */
    fun target(wallet: String?): String? {
        // Null, or any length other than 64 hex characters (32 bytes), is not a locator.
        if (wallet == null || wallet.length != 64) return null
        val bytes = ByteArray(32)
        try {
            for (i in 0 until 32) {
                bytes[i] = wallet.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
        } catch (e: Exception) {
            // A pair that is not hex fails to parse and yields null here.
            return null
        }

        // An unfamiliar marker or version is not ours to read, and a
        // locator that does not end in zeros does not follow this layout.
        if (!bytes.copyOfRange(0, TAG.size).contentEquals(TAG)) return null
        // Bytes 25 to 31 follow the 5-byte tag and 20-byte ID and must all be zero.
        val tail = bytes.copyOfRange(TAG.size + 20, 32)
        if (tail.any { it.toInt() != 0 }) return null

        // Bytes 5 to 24 hold the account ID.
        return Xrpl.encodeAddress(bytes.copyOfRange(TAG.size, TAG.size + 20).toUByteArray())
    }

    /** Resolves a stored identity through the locator pointers on the
     *  chain.
     *
     *  Answers are cached for the session; an account without a pointer
     *  is asked again once a minute has passed. A node failure other than
     *  "actNotFound" throws rather than caching. */
    class Resolver(private val node: NodeLink) {
        private val pointer = mutableMapOf<String, String?>()
        private val missAt = mutableMapOf<String, TimeSource.Monotonic.ValueTimeMark>()

        private suspend fun pointsAt(account: String): String? {
            // A cached target is reused for the whole session. A cached miss is reused only within
            // 60 seconds of being recorded.
            if (account in pointer) {
                if (pointer[account] != null) return pointer[account]
                // A miss without a time mark counts as 60 seconds old, so it is asked again.
                val age = missAt[account]?.elapsedNow()?.inWholeSeconds ?: 60L
                if (age < 60L) return pointer[account]
            }
            val target = try {
                val result = node.request(
                    "account_info",
                    params("account" to account, "ledger_index" to "validated"),
                )
                val data = result["account_data"] as? JsonObject
                Link.target((data?.get("WalletLocator") as? JsonPrimitive)?.contentOrNull)
            } catch (e: NodeError) {
                if (e.code != "actNotFound") throw e
                null
            }
            pointer[account] = target
            // Only misses get a time mark, so a found target is not asked again until clear().
            if (target == null) missAt[account] = TimeSource.Monotonic.markNow()
            return target
        }

        /** The identity to act as, given that [account] is stored.
         *  Only a pointer that the reverse lookup returns you to moves
         *  the store. */
        suspend fun forward(account: String): String {
            // No pointer, or one that target() rejects, leaves the account as it is.
            val next = pointsAt(account) ?: return account
            // Only mutual pointers count. If A points to B but B points elsewhere or nowhere, A is
            // returned unchanged.
            if (pointsAt(next) != account) return account
            return next
        }

        /** The identity the store should advance to, given that
         *  [account] is the one authorising to touch it. One step, and
         *  only when [account] and its target point at each other. */
        suspend fun back(account: String): String {
            val next = pointsAt(account) ?: return account
            if (pointsAt(next) != account) return account
            return next
        }

        /** Forgets every cached pointer. */
        fun clear() {
            pointer.clear()
        }
    }
}
