package xts.app

import wallet.app.*

/** Remove a member from a group. */
internal suspend fun removeMemberFromChat(key: String, a: String) { Messaging.removeMember(key, a) }
