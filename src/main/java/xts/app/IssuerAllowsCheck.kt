package xts.app

import xts.tx.Escrows
import wallet.app.*

/** Does [issuer] allow it? - [Escrows.issuerAllows] на текущей ноде. */
suspend fun issuerAllowsCheck(issuer: String): Boolean =
    Escrows.issuerAllows(Chain.node!!, issuer)
