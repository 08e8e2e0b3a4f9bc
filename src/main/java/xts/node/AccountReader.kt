package xts.node

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reads account state, trust lines and transaction history from the node.
 * AMM LP token names are taken from the pool's `ledger_entry` and decoded by [LpPairs.parseEntry].
 */
class AccountReader(private val node: NodeLink) {
    private var reserve: Reserve? = null
    private var reserveAt = -1

    /**
     * Reads one page of up to 30 transactions, and a marker from the previous page continues from
     * there.
     */
    suspend fun history(account: String, marker: JsonElement? = null, nameOf: (String) -> String? = { null }) =
        Describe.page(
            node.request(
                "account_tx",
                params(
                    *mutableListOf<Pair<String, Any>>(
                        "account" to account,
                        "limit" to 30,
                    ).also { args -> marker?.let { args += "marker" to it } }.toTypedArray(),
                ),
            ),
            account,
            nameOf,
        )

    suspend fun read(account: String): AccountState {
        // Fetched before account_info so the not-activated result can still carry the reserve.
        val reserve = reserve()
        val info = try {
            node.request("account_info", params("account" to account, "ledger_index" to "validated"))
        } catch (e: NodeError) {
            // An unfunded account is not an error: report it as not yet activated.
            if (e.code == "actNotFound") return AccountState.NotActivated(reserve) else throw e
        }

        val tokens = mutableListOf<Token>()
        var marker: JsonElement? = null
        var pages = 0
        // Pages follow the returned marker until it is null or MAX_PAGES pages are read, so at
        // most 10 × 200 = 2000 trust lines are collected and any beyond that are dropped.
        do {
            val args = mutableListOf<Pair<String, Any>>(
                "account" to account,
                "ledger_index" to "validated",
                "limit" to 200,
            )
            // The first request has no marker, and later ones resume from the previous page's
            // marker.
            marker?.let { args += "marker" to it }
            val page = node.request("account_lines", params(*args.toTypedArray()))
            val (more, next) = Accounts.tokens(page)
            tokens += more
            marker = next
        } while (marker != null && ++pages < MAX_PAGES)

        // Name LP tokens from their AMM pool pair instead of a raw hash; tokens that can't be resolved stay as they are.
        val named = tokens.map { t ->
            if (t.isLp && t.lp == null) namePool(t) ?: t else t
        }

        return Accounts.active(info, reserve, named)
    }

    suspend fun reserve(): Reserve {
        val key = node.connections.value
        // The cached reserve is reused only while node.connections.value is unchanged, so a new
        // connection value forces a fresh server_info read.
        reserve?.takeIf { reserveAt == key }?.let { return it }
        return Accounts.reserve(node.request("server_info")).also { reserve = it; reserveAt = node.connections.value }
    }

    /** Reads the AMM pool of the LP holder and decodes its pair; null when there is none or a step fails. */
    private suspend fun namePool(t: Token): Token? {
        return try {
            val id = node.request("account_info", params("account" to t.issuer, "ledger_index" to "validated"))
            // An issuer without AMMID has no pool to name the token from.
            val ammId = (id["account_data"] as? JsonObject)?.str("AMMID") ?: return null
            val entry = node.request("ledger_entry", params("index" to ammId, "ledger_index" to "validated"))
            val pair = LpPairs.parseEntry(entry) ?: return null
            // Remember the parsed pair, keyed by the LP-token holder (the AMM account).
            LpPairs.put(t.issuer, pair)
            t.copy(name = pair.name, lp = pair)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /** Subscribes to updates for at most the first 20 accounts. */
    suspend fun watch(accounts: List<String>) {
        if (accounts.isEmpty()) return
        node.request("subscribe", params("accounts" to accounts.take(20)))
    }

    companion object {
        /** Upper bound on the `account_lines` pages read per account. */
        const val MAX_PAGES = 10
    }
}
