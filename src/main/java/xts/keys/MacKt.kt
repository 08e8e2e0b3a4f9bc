/*
 * Converts between byte arrays and uppercase hex text, two digits per byte; parsing rejects
 * odd-length input.
 */
@file:JvmName("MacKt")

package xts.keys

fun UByteArray.hex(): String =
    joinToString("") { it.toString(16).padStart(2, '0') }.uppercase()

fun hexBytes(hex: String): ByteArray {
    require(hex.length % 2 == 0) { "odd-length hex" }
    return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
