/*
 * Removes a member, addressed by its route, from the group whose id is derived from the key.
 */
package xts.app

import alneza.Client
import wallet.app.*

private suspend fun removeMember(c: Client, key: String, member: String) {
    c.removeMember(Messaging.groupIdOf(key), Messaging.route(member))
}
