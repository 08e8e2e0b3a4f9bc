package wallet.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.LinkedHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import xts.tx.Nfts

/** Loads and caches a held token's display data: the parsed metadata plus the
 *  image pixels. Either may be absent. */
object NftMedia {
    class Loaded(val meta: Nfts.Meta?, val image: Bitmap?)

    /** Bounded LRU keyed by token ID, so repeated lookups do not refetch. */
    private val cache: MutableMap<String, Loaded> =
        Collections.synchronizedMap(
            object : LinkedHashMap<String, Loaded>(64, 0.75f, true) {
                /**
                 * With access order enabled above, this drops the least recently used entry once
                 * an insert takes the map past 80.
                 */
                public override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Loaded>) =
                    size > 80
            }
        )

    /**
     * Failures are cached as an empty Loaded, so a broken token is not refetched until evicted.
     * Lookup and insert are separate calls, so two threads may load the same token.
     */
    fun get(nft: Nfts.Nft, maxPx: Int): Loaded =
        cache[nft.id]
            ?: (try {
                    load(nft.uri, maxPx)
                } catch (e: Exception) {
                    Loaded(null, null)
                })
                .also { cache[nft.id] = it }

    private fun load(rawUri: String?, maxPx: Int): Loaded {
        val metaUrl = Nfts.fetchUrl(rawUri) ?: return Loaded(null, null)
        val (mime, bytes) = fetch(metaUrl) ?: return Loaded(null, null)
        // The URI may point at a metadata JSON or straight at the image;
        // handle both, and load a JSON record's image.
        if (mime.startsWith("image/")) return Loaded(null, decode(bytes, maxPx))
        val meta =
            try {
                // A body that is not a JSON object fails the cast and yields an empty result
                // instead of throwing.
                Nfts.meta(Json.parseToJsonElement(bytes.decodeToString()) as JsonObject)
            } catch (e: Exception) {
                return Loaded(null, null)
            }
        // The record's image link must answer with an image type itself; a second JSON record is
        // not followed.
        val image =
            meta.image?.let { Nfts.fetchUrl(it) }?.let { try { fetch(it) } catch (e: Exception) { null } }?.let { (m, b) ->
                if (m.startsWith("image/")) decode(b, maxPx) else null
            }
        return Loaded(meta, image)
    }

    /** One GET, size-capped. Returns mime + bytes, or null on a non-200
     *  answer, an unaccepted type or an oversized body. */
    private fun fetch(url: String): Pair<String, ByteArray>? {
        val c = URL(Hosts.url(url)).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "XTS Wallet")
            if (c.responseCode != 200) return null
            val mime = c.contentType.orEmpty().substringBefore(';').trim().lowercase()
            // application/octet-stream is untyped: accept it and let the byte
            // sniff below decide.
            if (
                !mime.startsWith("image/") &&
                    !mime.contains("json") &&
                    mime != "text/plain" &&
                    mime != "application/octet-stream"
            )
                return null
            val out = ByteArrayOutputStream()
            c.inputStream.use { s ->
                val buf = ByteArray(65_536)
                var total = 0
                while (true) {
                    val n = s.read(buf)
                    if (n < 0) break
                    total += n
                    // 8_388_608 is 8 × 1024 × 1024, so 8 MiB; the partial body is discarded.
                    if (total > 8_388_608) return null // size cap
                    out.write(buf, 0, n)
                }
            }
            val bytes = out.toByteArray()
            // Sniff the untyped case: bytes that decode as an image are labelled as one.
            return if (mime == "application/octet-stream") {
                val b = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, b)
                // A bounds-only decode allocates no pixels, and a positive width means the bytes
                // decode as an image.
                if (b.outWidth > 0) "image/unknown" to bytes else mime to bytes
            } else {
                mime to bytes
            }
        } finally {
            // This runs on every return path, including the early nulls.
            c.disconnect()
        }
    }

    /** Decode downsampled by powers of two until the longest side fits [maxPx]. */
    private fun decode(bytes: ByteArray, maxPx: Int): Bitmap? {
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0) return null
        var sample = 1
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // With a longest side of 3000 and maxPx 512, this gives 1500, then 750, then 375, so
        // sample ends at 8.
        while (longest / sample > maxPx) sample *= 2
        val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }
}
