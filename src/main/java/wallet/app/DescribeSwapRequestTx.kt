package wallet.app

import xts.node.params

/** Fetches a transaction from the node by its hash. */
internal suspend fun describeSwapRequestTx(hash: String) =
    Chain.node!!.request("tx", params("transaction" to hash))
