package wallet.app

import kotlinx.serialization.json.JsonObject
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
