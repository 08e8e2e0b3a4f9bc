package xts.app

import xts.node.Token
import xts.tx.Escrows
import wallet.app.*

/** Does [token]'s issuer allow it? - [Escrows.issuerAllows] по issuer токена. */
suspend fun tokenIssuerAllows(token: Token): Boolean =
    Escrows.issuerAllows(Chain.node!!, token.issuer)
