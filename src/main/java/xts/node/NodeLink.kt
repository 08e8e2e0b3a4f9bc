package xts.node

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/** The wire seam between the app and a node. */
interface NodeLink {
    /**
     * Counts connection openings, so a change means the node reconnected.
     */
    val connections: StateFlow<Int>
    val events: SharedFlow<JsonObject>

    /** One API request, answered with a JSON object. */
    suspend fun request(method: String, params: JsonObject = JsonObject(emptyMap())): JsonObject

    fun close()
}
