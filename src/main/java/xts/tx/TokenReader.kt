package xts.tx

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import xts.i18n.Words
import xts.node.NodeError
import xts.node.NodeLink
import xts.node.NodeOffline
import xts.node.params

/**
 * Reads issuer account settings from the node's validated account_info.
 */
class TokenReader(private val node: NodeLink) {

    /**
     * Whether the account's `lsfDefaultRipple` flag (account_info Flags bit 0x800000) is set.
     */
    suspend fun defaultRipple(account: String): Boolean {
        // Only the validated ledger is read, so the result reflects settled state.
        val r = node.request("account_info", params("account" to account, "ledger_index" to "validated"))
        val info = (r as JsonObject)["account_data"] as? JsonObject
            ?: throw NodeOffline(Words.t("accounts_account_info_had_no_account_data", "account_info had no account_data"))
        val flags = (info["Flags"] as? JsonPrimitive)?.longOrNull ?: 0L
        // Infix `and` binds tighter than `!=`, so this reads as (flags and 0x00800000L) != 0L.
        // Missing Flags count as 0, giving false.
        return flags and 0x00800000L != 0L
    }

    /** An issuer's flags, transfer rate and domain; a missing account reads as nonexistent. */
    suspend fun issuer(account: String): IssuerInfo {
        val info = try {
            val r = node.request("account_info", params("account" to account, "ledger_index" to "validated"))
            (r as JsonObject)["account_data"] as? JsonObject
                ?: throw NodeOffline(Words.t("accounts_account_info_had_no_account_data", "account_info had no account_data"))
        } catch (e: NodeError) {
            // An account that does not exist yet reads as a nonexistent issuer with default settings.
            if (e.code == "actNotFound") return IssuerInfo(false, false, false, false, 1_000_000_000L, null)
            // Only actNotFound is absorbed, and every other node error propagates.
            throw e
        }
        val flags = (info["Flags"] as? JsonPrimitive)?.longOrNull ?: 0L
        // An absent or zero TransferRate falls back to 1_000_000_000, the same value used for a
        // nonexistent account.
        val rate = (info["TransferRate"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0L } ?: 1_000_000_000L
        val domain = run {
            val hex = (info["Domain"] as? JsonPrimitive)?.contentOrNull ?: return@run null
            // Domain is hex, two digits per byte, e.g. "41" is 'A'. Non-hex pairs are dropped
            // instead of failing. Malformed UTF-8 decodes to replacement characters, which fail
            // the printable check.
            val ascii = hex.chunked(2)
                .mapNotNull { it.toIntOrNull(16)?.toByte() }
                .toByteArray()
                .decodeToString()
            // Kept only when it decodes to non-blank printable ASCII.
            ascii.takeIf { it.isNotBlank() && it.all { c -> c.code in 0x20..0x7E } }
        }
        // Positional order matches the actNotFound default: exists, three flag bits, rate, domain.
        return IssuerInfo(
            true,
            flags and 0x00800000L != 0L,
            flags and 0x00040000L != 0L,
            flags and 0x00400000L != 0L,
            rate,
            domain,
        )
    }
}
