/*
 * Turns a prekey ring into a line-based text blob and back, and folds a decoded ring into the live
 * one. Storage loads and saves those blobs; decode prunes against the given time, and merge never
 * overwrites live keys.
 */
package alneza

object RingStore {

    private const val VERSION = "ring1"

    fun encode(ring: PreKeys.Ring): String {
        val lines = ArrayList<String>()
        // The header is the format tag and rotateAt, separated by a space; decode returns an empty
        // ring if it does not have exactly these two parts with this tag.
        lines.add("$VERSION ${ring.rotateAt}")
        for (key in ring.keys.values) {
            lines.add(
                "${toHex(key.public)} ${toHex(key.private)} " +
                        "${key.issued} ${key.expires}"
            )
        }
        return lines.joinToString("\n")
    }

    fun decode(blob: String, now: Long): PreKeys.Ring {
        val ring = PreKeys.Ring()
        val lines = blob.lines().filter { !it.isBlank() }
        val header = lines.firstOrNull()?.split(" ") ?: return ring
        if (header.size != 2 || header[0] != VERSION) return ring
        ring.rotateAt = header[1].toLongOrNull() ?: 0

        // Each line holds public hex, private hex, issued and expires; a line that fails to parse,
        // or whose keys are not 32 bytes, is dropped without failing the rest.
        for (line in lines.drop(1)) {
            val parts = line.split(" ")
            if (parts.size != 4) continue
            val public = hexOrNull(parts[0]) ?: continue
            val priv = hexOrNull(parts[1]) ?: continue
            val issued = parts[2].toLongOrNull() ?: continue
            val expires = parts[3].toLongOrNull() ?: continue
            if (public.size != 32 || priv.size != 32) continue
            val key = PreKeys.PreKey(public, priv, issued, expires)
            ring.keys[toHex(key.id)] = key
        }
        ring.prune(now)
        return ring
    }

    fun merge(live: PreKeys.Ring, stored: PreKeys.Ring) {
        for ((id, key) in stored.keys) {
            // On a shared id the live key wins; rotateAt takes the later of the two.
            if (id !in live.keys) live.keys[id] = key
        }
        if (stored.rotateAt > live.rotateAt) {
            live.rotateAt = stored.rotateAt
        }
    }

    interface Storage {
        suspend fun load(): String?
        suspend fun save(blob: String)
    }

    private fun toHex(bytes: UByteArray): String =
        bytes.joinToString("") { it.toString(16).padStart(2, '0') }

    private fun hexOrNull(text: String): UByteArray? =
        try {
            if (text.length % 2 == 0) Wire.hexToBytes(text) else null
        } catch (_: Exception) {
            null
        }
}
