package wallet.app

import xts.node.Entry

/**
 * An account's transaction history as read: the [entries], if any, and whether the read
 * [failed].
 */
data class Activity(val entries: List<Entry>?, val failed: Boolean)
