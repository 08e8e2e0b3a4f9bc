package alneza

import com.ionspin.kotlin.crypto.signature.Signature

/**
 * Signed settings announcements (memo `xa1`): the provider publishes new settings values,
 * and a client adopts them only when the provider's key signed them.
 *
 * A blob is `signature(64) | body`, the body being canonical JSON
 * `{"expires": <unix s>, "serial": <n>, "settings": {...}}` and the signature the
 * provider's Ed25519 signature over the body bytes.
 */
object Announce {

    private const val SIG_LEN = 64

    /** The provider's Ed25519 public key (32 bytes), used when no other key is given. */
    var pinnedPublicKey: UByteArray = UByteArray(32)

    class Announcement(val serial: Int, val expires: Long, val settings: Map<String, Any?>)

    class Untrusted(message: String) : Exception(message)

    /**
     * Check [blob]'s signature against [issuerPublicKey] (or the pinned key), and that it is
     * newer than [serial] and not expired at [now].
     */
    fun verify(blob: UByteArray, issuerPublicKey: UByteArray?, serial: Int, now: Long): Announcement {
        val key = issuerPublicKey ?: pinnedPublicKey
        if (blob.size <= SIG_LEN) throw Untrusted("too short to be an announcement")
        if (key.size != 32 || key.all { it == 0.toUByte() }) throw Untrusted("no provider key to check against")
        val body = blob.copyOfRange(SIG_LEN, blob.size)
        try {
            Signature.verifyDetached(blob.copyOfRange(0, SIG_LEN), body, key)
        } catch (e: Exception) {
            throw Untrusted("the signature does not match the provider's key")
        }
        val a = parse(body) ?: throw Untrusted("the announcement cannot be read")
        if (a.serial <= serial) throw Untrusted("announcement ${a.serial} is not newer than $serial")
        if (a.expires <= now) throw Untrusted("announcement ${a.serial} has expired")
        return a
    }

    /**
     * [values] with the announced settings laid over them. Only settings already present are
     * taken, and only with the kind of value they already hold: a whole number for a number,
     * a list of addresses for a list.
     */
    fun applyToSettings(a: Announcement, values: Map<String, Any?>): Map<String, Any?> {
        val next = values.toMutableMap()
        for ((k, v) in a.settings) {
            if (k !in values) continue
            when (values[k]) {
                is Int -> if (v is Int) next[k] = v
                is List<*> -> if (v is List<*> && v.all { it is String }) next[k] = v
            }
        }
        return next
    }

    /** The serial a blob says it has, unchecked; 0 when it cannot be read. */
    fun claimedSerial(blob: UByteArray): Int =
        if (blob.size <= SIG_LEN) 0 else parse(blob.copyOfRange(SIG_LEN, blob.size))?.serial ?: 0

    private fun parse(body: UByteArray): Announcement? = try {
        val o = CanonicalJson.decodeObject(body.toByteArray().decodeToString())
        @Suppress("UNCHECKED_CAST")
        Announcement(
            o["serial"] as Int,
            (o["expires"] as Number).toLong(),
            o["settings"] as? Map<String, Any?> ?: emptyMap(),
        )
    } catch (e: Exception) {
        null
    }
}
