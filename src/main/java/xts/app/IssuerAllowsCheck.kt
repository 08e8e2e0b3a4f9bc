package xts.app

import xts.tx.Escrows

/** Does [issuer] allow it? - [Escrows.issuerAllows] на текущей ноде. */
suspend fun issuerAllowsCheck(issuer: String): Boolean =
    Escrows.issuerAllows(Chain.node!!, issuer)
