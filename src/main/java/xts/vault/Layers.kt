package xts.vault

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

val VaultJson = Json { isLenient = true }

fun hex(b: UByteArray): String = b.joinToString("") { it.toString(16).padStart(2, '0') }

fun unhex(h: String): UByteArray =
    UByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toUByte() }

fun JsonObject.str(k: String): String = this[k]!!.jsonPrimitive.content

// Constant-time comparison: every byte is looked at, whatever differs first.
fun sameBytes(a: UByteArray, b: UByteArray): Boolean {
    if (a.size != b.size) return false
    var diff = 0
    for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
    return diff == 0
}

fun parseObject(bytes: ByteArray): JsonObject =
    VaultJson.parseToJsonElement(bytes.decodeToString()).jsonObject

// Time still to wait out of [total], counted from [start]; a [now] before [start]
// is taken as elapsed from zero. Never negative.
fun waitLeft(start: Long, total: Long, now: Long): Long {
    if (total <= 0) return 0
    val elapsed = if (now >= start) now - start else now
    return (total - elapsed).coerceAtLeast(0)
}
