package alneza

import com.ionspin.kotlin.crypto.hash.Hash
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The pure core of self-update: parsing the published manifest, comparing versions and
 * checking a downloaded payload against the published hash.
 */
object Updates {

    /**
     * Parses a published `update.json`, reading only the handful of fields this uses.
     *
     * Throws [NotUnderstood] on anything that's not a JSON object or has no `version_code`.
     */
    fun parse(text: String): Info {
        val obj = try {
            Json.parseToJsonElement(text) as? JsonObject
                ?: throw NotUnderstood("not a JSON object")
        } catch (e: NotUnderstood) {
            // Rethrown unchanged; otherwise the generic catch below would replace the "not a JSON
            // object" message with "not JSON at all".
            throw e
        } catch (e: Exception) {
            throw NotUnderstood("not JSON at all")
        }

        // Objects, arrays and JSON null read as absent, while numbers and strings both come back
        // as text, so "version_code": 12 and "12" parse alike.
        fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull
        val versionCode = obj.str("version_code")?.toIntOrNull()
            ?: throw NotUnderstood("no version_code")

        // Missing optional fields fall back to defaults; an empty sha256 means
        // matchesPublishedHash always returns false.
        return Info(
            versionCode = versionCode,
            versionName = obj.str("version_name") ?: "unknown",
            notes = obj.str("notes") ?: "",
            sha256 = obj.str("sha256") ?: "",
            sizeBytes = obj.str("size_bytes")?.toLongOrNull() ?: 0L,
            url = obj.str("url") ?: "",
        )
    }

    /**
     * Is [remote] actually newer than the installed version code? An equal or lower code is
     * not an upgrade.
     */
    fun isNewer(installedVersionCode: Int, remote: Info): Boolean =
        remote.versionCode > installedVersionCode

    /**
     * The published sha256, compared case-insensitively against the digest of the bytes
     * actually received. Fail-closed: an absent or blank hash never matches.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun matchesPublishedHash(bytes: ByteArray, expected: String): Boolean {
        if (expected.isBlank()) return false
        // Lowercase hex with two digits per byte, e.g. 0x0a becomes "0a", so a 32-byte digest
        // gives 64 characters.
        val actual = Hash.sha256(bytes.toUByteArray()).joinToString("") { it.toString(16).padStart(2, '0') }
        // Surrounding whitespace in the published hash is ignored.
        return actual.equals(expected.trim(), ignoreCase = true)
    }

    class NotUnderstood(message: String) : Exception(message)

    class Info(
        val versionCode: Int,
        val versionName: String,
        val notes: String,
        val sha256: String,
        val sizeBytes: Long,
        val url: String,
    )
}
