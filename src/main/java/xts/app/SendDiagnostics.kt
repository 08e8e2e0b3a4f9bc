package xts.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import wallet.app.*

/** POST the diagnostics report and return the receipt line with the code the
 *  server sends back. Runs on the IO dispatcher; throws on failure. */
internal suspend fun sendDiagnostics(body: String): String = withContext(Dispatchers.IO) {
    val c = (URL(Hosts.url("https://reports.example/diag")).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true
        // In milliseconds: 10 s to connect and 20 s for each read.
        connectTimeout = 10_000; readTimeout = 20_000
        setRequestProperty("Content-Type", "text/plain; charset=utf-8")
    }
    c.outputStream.use { it.write(body.encodeToByteArray()) }
    // Reading the input stream throws on an HTTP error status, so failures surface as exceptions.
    val resp = try { c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } } finally { c.disconnect() }
    // The receiver answers with JSON carrying a "code".
    buildString { append(tr(R.string.messages_sent_code)); append(JSONObject(resp).optString("code", "?")) }
}
