package xts.app

import wallet.app.*

// Ascending ledger order.
private val IMPORT_HISTORY_LINE_ORDER = compareBy<Messaging.Line> { it.ledger }
