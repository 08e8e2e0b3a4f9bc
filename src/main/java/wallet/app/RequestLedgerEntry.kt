package wallet.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import xts.node.PoolAsset
import xts.node.params

/**
 * The pool as the ledger stores it: `ledger_entry amm`, asked by its two assets on the
 * chain's node ([Chain.node]).
 */
suspend fun requestLedgerEntry(a: PoolAsset, b: PoolAsset) =
    Chain.node!!.request(
        "ledger_entry",
        params(
            "amm" to JsonObject(
                mapOf(
                    "asset" to issueAsset(a),
                    "asset2" to issueAsset(b),
                ),
            ),
            "ledger_index" to "validated",
        ),
    )

/** One pool side as `ledger_entry amm` names it: `{"currency":"XRP"}`, or a token's code and issuer. */
private fun issueAsset(asset: PoolAsset): JsonObject = JsonObject(
    asset.issuer?.let { mapOf("currency" to JsonPrimitive(asset.code), "issuer" to JsonPrimitive(it)) }
        ?: mapOf("currency" to JsonPrimitive("XRP")),
)
