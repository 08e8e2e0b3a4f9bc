/*
 * Adds members, each mapped to a route, to the key's group.
 */
package xts.app

import alneza.Client
import wallet.app.*

suspend fun addMembersTo(client: Client, key: String, members: List<String>) {
    client.addMembers(Messaging.groupIdOf(key), members.map { Messaging.route(it) })
}
