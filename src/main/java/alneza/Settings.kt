/*
 * Holds the config map and the serial of the last applied announcement, replacing both only when
 * an announcement accepted by Announce.verify passes the checks below.
 */
package alneza

class Settings(
    var values: Map<String, Any?> = Config.DEFAULTS,
    var serial: Int = 0,
) {

    fun apply(
        blob: UByteArray,
        issuerPublicKey: UByteArray? = null,
        now: Long,
    ): Boolean {
        return try {
            val announcement = Announce.verify(blob, issuerPublicKey, serial, now)
            val next = Announce.applyToSettings(announcement, values)
            // Rejects a result with fewer than two pool entries, or a minimum prekey lifetime
            // above the maximum, and leaves state unchanged.
            if ((next["pool"] as? List<*> ?: emptyList<Any>()).size < 2) return false
            if ((next["prekey_min_days"] as Int) > (next["prekey_max_days"] as Int)) return false
            values = next
            serial = announcement.serial
            true
        } catch (_: Announce.Untrusted) {
            false
        }
    }

    fun adoptNewest(
        blobs: List<UByteArray>,
        issuerPublicKey: UByteArray? = null,
        now: Long,
    ): Int {
        val ordered = blobs.sortedWith(
            compareByDescending { Announce.claimedSerial(it) },
        )
        // The newest claimed serial is tried first, and any stops at the first one applied; the
        // result is 1 if one was applied, else 0.
        return if (ordered.any { apply(it, issuerPublicKey, now) }) 1 else 0
    }

    operator fun get(key: String): Any? = values[key]

    @Suppress("UNCHECKED_CAST")
    val pool: List<String>
        get() = values["pool"] as? List<String> ?: emptyList()

    fun int(key: String): Int = values[key] as Int

    fun priceDrops(chunks: Int): Int {
        var drops = 2
        require(chunks >= drops) { "a message is at least 2 chunks" }
        drops = int("min_drops")
        // Two chunks cost min_drops, and each chunk beyond that adds per_extra_chunk_drops; for
        // example, 5 chunks cost min_drops plus 3 extras.
        return drops + (chunks - 2) * int("per_extra_chunk_drops")
    }
}
