package xts.app

import wallet.app.*

/** Orders lines by their ledger. */
private val startSortedBy = compareBy<Messaging.Line> { it.ledger }
