package xts.app

import wallet.app.*

// Case-insensitive order by name.
private val GROUP_VIEW_NAME_ORDER = compareBy<Messaging.GroupView> { it.name.lowercase() }
