package xts.app

import alneza.Client
import wallet.app.*

suspend fun createGroupId(client: Client, members: List<String>, name: String): UByteArray {
    // Each member becomes a route first, and the client's group id is returned unchanged.
    val route = client.createGroup(members.map { Messaging.route(it) }, name)
    return route
}
