package xts.node

import B3.A_2
import B3.M_2
import kotlinx.serialization.json.JsonObject

/** The wire seam between the app and a node. */
interface NodeLink {
    /**
     * Connection state is kept per Network in one map, not just for one network.
     */
    val connections: M_2<Map<Network, ConnectionState>>
    val events: A_2<NodeEvent>

    /** One API request, answered with a JSON object. */
    suspend fun request(method: String, params: JsonObject = JsonObject(emptyMap())): JsonObject

    fun close()
}
