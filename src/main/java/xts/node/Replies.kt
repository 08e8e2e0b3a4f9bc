package xts.node

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import xts.i18n.Words

/**
 * API-reply envelope rules — parsing once, error flattened once: every caller sees one
 * exception type.
 */
object Replies {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(text: String): JsonObject = json.parseToJsonElement(text).jsonObject

    /**
     * One API reply → its `result`, or the error as a [NodeError]. The error may sit on
     * the top level or inside the result object, so BOTH levels are checked.
     */
    fun unwrap(msg: JsonObject): JsonObject {
        val result = msg["result"] as? JsonObject
        // The top level is checked first, so its error wins over one nested in result.
        val err = msg.takeIf { it.str("status") == "error" || it["error"] != null }
            ?: result?.takeIf { it.str("status") == "error" || it["error"] != null }
        if (err != null) {
            // A missing error code becomes "unknown", and a missing message falls back to the
            // code.
            val code = err.str("error") ?: "unknown"
            throw NodeError(code, err.str("error_message") ?: code)
        }
        // An error-free reply without a result object is reported as the node being unreachable,
        // not as a rejection.
        return result ?: throw NodeOffline(Words.t("node_the_node_s_reply_had_no", "the node's reply had no result"))
    }
}
