package xts.app

import wallet.app.*

/** Add [a] to the group [key]. */
internal suspend fun addMemberList(key: String, a: String) { Messaging.addMembers(key, listOf(a)) }
