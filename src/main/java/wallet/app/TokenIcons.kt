package wallet.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.node.Network
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// Token-icon cache. The file cache keeps results across launches;
// "no icon" results are remembered with an expiry so the endpoint isn't
// asked about the same token on every redraw.
object TokenIcons {
    private val loaded = SnapshotStateMap<String, ImageBitmap>()
    private val missingUntil = LinkedHashMap<String, Long>()
    private val busy = LinkedHashSet<String>()
    private var dir: File? = null

    fun init(ctx: Context) {
        dir = ctx.cacheDir.resolve("token-icons").also { it.mkdirs() }
    }

    /**
     * The same key also names the cache file.
     */
    private fun key(code: String, issuer: String) = code + "_" + issuer

    fun icon(code: String, issuer: String): ImageBitmap? = loaded[key(code, issuer)]

    // Icons are only fetched on mainnet.
    suspend fun fetch(code: String, issuer: String) {
        if (Chain.network != Network.MAINNET) return
        val k = key(code, issuer)
        if (k in loaded) return
        // A key already being fetched is skipped, so redraws don't start duplicate requests.
        if (k in busy) return
        val until = missingUntil[k] ?: 0L
        if (until > System.currentTimeMillis()) return
        busy.add(k)
        try {
            val file = dir?.resolve(k)
            val bytes = withContext(Dispatchers.IO) {
                // A non-empty cached file is used instead of asking the
                // endpoint again.
                file?.takeIf { it.exists() && it.length() > 0 }?.readBytes()?.let { return@withContext it }
                val conn = URL(Hosts.url("https://icons.example/xts/token-icon/$code/$issuer")).openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = true
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                try {
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        val b = conn.inputStream.use { it.readBytes() }
                        // Only responses of 1 to 2,000,000 bytes are kept;
                        // decodeByteArray (below) returns null on anything
                        // it can't decode, which is treated as "no icon".
                        if (b.size in 1..2_000_000) {
                            file?.writeBytes(b)
                            return@withContext b
                        }
                    }
                    // A non-200 status or an out-of-range size gives null, which leads to the
                    // 6-hour hold-off.
                    null
                } finally {
                    conn.disconnect()
                }
            }
            val bitmap = bytes?.let { withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(it, 0, it.size) } }
            if (bitmap != null) loaded[k] = bitmap.asImageBitmap()
            else {
                // A cached or fetched body that won't decode counts as "no icon" for 6 hours (6 *
                // 60 * 60,000 = 21,600,000 ms). The file is deleted so the next attempt asks the
                // endpoint instead of rereading the same bytes.
                missingUntil[k] = System.currentTimeMillis() + 6 * 60 * 60_000L
                file?.delete()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Thrown failures, such as timeouts or I/O errors, hold off retries for only 15
            // minutes.
            missingUntil[k] = System.currentTimeMillis() + 15 * 60_000L
        } finally {
            // Cleared on every exit path, so a failed fetch never blocks later attempts.
            busy.remove(k)
        }
    }
}
