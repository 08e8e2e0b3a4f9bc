package xts.app

import wallet.app.*

// Ascending ledger order.
private val BUNDLE_LINE_ORDER = compareBy<Messaging.Line> { it.ledger }
