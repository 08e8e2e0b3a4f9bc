package xts.app

import alneza.Client

suspend fun createGroupId(client: Client, members: List<String>, name: String): Result<ByteArray> {
    // Each member becomes a route first, and the client's Result is returned unchanged.
    val route = client.createGroup(members.map { Messaging.route(it) }, name)
    return route
}
