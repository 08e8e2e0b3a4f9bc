/*
 * Turns plain Kotlin values into JSON text with sorted keys and no whitespace, and parses JSON
 * text back into plain values. encode walks the value recursively through write, which appends
 * into one shared StringBuilder; decode lets kotlinx.serialization parse the text and then
 * converts the element tree through plain.
 */
package alneza

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Deterministic JSON: object keys sorted, no whitespace, so the same value always gives the
 * same text. Decoding gives plain Kotlin values: Map, List, String, Int (Long when too large),
 * Double, Boolean and null.
 */
object CanonicalJson {

    fun encode(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> out.append(JsonPrimitive(value).toString())
            is Boolean, is Int, is Long, is Short, is Byte -> out.append(value.toString())
            is Map<*, *> -> {
                out.append('{')
                // Keys must be strings, or the whole encode throws; they are sorted in String
                // order before writing, so a map holding b=1 and a=2 comes out as {"a":2,"b":1},
                // whatever the map's own order.
                value.entries
                    .map { (k, v) -> (k as? String ?: throw IllegalArgumentException("object keys must be strings")) to v }
                    .sortedBy { it.first }
                    .forEachIndexed { i, (k, v) ->
                        if (i > 0) out.append(',')
                        // JsonPrimitive's toString quotes and escapes the key the same way string
                        // values are written.
                        out.append(JsonPrimitive(k).toString()).append(':')
                        write(out, v)
                    }
                out.append('}')
            }
            is Collection<*> -> {
                out.append('[')
                // Lists and sets keep their iteration order; only object keys are reordered.
                value.forEachIndexed { i, v ->
                    if (i > 0) out.append(',')
                    write(out, v)
                }
                out.append(']')
            }
            else -> throw IllegalArgumentException("cannot encode ${value::class.simpleName}")
        }
    }

    fun decodeArray(text: String): List<Any?> =
        decode(text) as? List<Any?> ?: throw IllegalArgumentException("not a JSON array")

    @Suppress("UNCHECKED_CAST")
    fun decodeObject(text: String): Map<String, Any?> =
        decode(text) as? Map<String, Any?> ?: throw IllegalArgumentException("not a JSON object")

    fun decode(text: String): Any? = plain(Json.parseToJsonElement(text))

    private fun plain(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.mapValues { plain(it.value) }
        is JsonArray -> e.map { plain(it) }
        is JsonPrimitive -> when {
            // Strings are tested first, so a quoted "true" or "12" stays a String.
            e.isString -> e.content
            e.booleanOrNull != null -> e.booleanOrNull
            // Whole numbers shrink to Int when they fit: 12 becomes Int 12, while 3000000000 stays
            // a Long.
            e.longOrNull != null -> e.longOrNull!!.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
            e.doubleOrNull != null -> e.doubleOrNull
            else -> throw IllegalArgumentException("bad JSON value ${e.content}")
        }
    }
}
