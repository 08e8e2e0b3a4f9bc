package xts.node

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** params shorthand — JSON body per API request. */
fun params(vararg kv: Pair<String, Any>) = buildJsonObject {
    // A repeated key overwrites the earlier pair. List items become JSON strings via toString, so
    // numbers in a list go out quoted; other types fall back to strings.
    for ((k, v) in kv) when (v) {
        is String -> put(k, v)
        is Int -> put(k, v)
        is Long -> put(k, v)
        is Boolean -> put(k, v)
        is JsonElement -> put(k, v)
        is List<*> -> put(k, JsonArray(v.map { JsonPrimitive(it.toString()) }))
        else -> put(k, v.toString())
    }
}

/** A primitive field's content, or null when the key is missing or not a primitive. */
fun JsonObject.str(k: String): String? = (get(k) as? JsonPrimitive)?.contentOrNull
