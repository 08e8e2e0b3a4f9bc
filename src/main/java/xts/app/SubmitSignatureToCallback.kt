package xts.app

import org.json.JSONObject
import xts.sign.SignRequest
import xts.tx.TxKey
import java.net.HttpURLConnection
import java.net.URL
import wallet.app.*

/**
 * Posts the account, public key and signature as JSON to the callback URL of
 * [request]. Returns whether the site answered 200 and, if not, the message to
 * show.
 */
fun submitSignatureToCallback(request: SignRequest, key: TxKey, sig: String):
    Pair<Boolean, String> {
    val url = request.callback!!
    val conn = URL(Hosts.url(url)).openConnection() as HttpURLConnection
    try {
        conn.apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { os ->
            os.write(
                JSONObject().put("account", key.address)
                    .put("public_key", key.publicKeyHex)
                    .put("signature", sig).toString().toByteArray(Charsets.UTF_8)
            )
        }
        // Non-2xx responses land on errorStream: inputStream would throw
        val code = conn.responseCode
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.readText()
        // Prefer the site's own error message, if its body has one
        val err = try {
            JSONObject(body ?: "").optString("error").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
        return if (code == 200) true to ""
        else false to (err ?: tr(R.string.sign_the_site_answered_x_start_the, code))
    } finally {
        conn.disconnect()
    }
}
