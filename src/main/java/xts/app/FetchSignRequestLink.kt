package xts.app

import org.json.JSONObject
import xts.sign.SignRequest
import java.net.HttpURLConnection
import java.net.URL
import wallet.app.*

/** Fetches the request for [shortId] and returns the "link" field of its JSON; an expired request (404) or any other non-200 answer throws with a message for the user. */
fun fetchSignRequestLink(shortId: String): String {
    val conn = (URL(Hosts.url(SignRequest.fetchUrl(shortId))).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 20_000
        instanceFollowRedirects = false
    }
    try {
        when (conn.responseCode) {
            200 -> {}
            404 -> error(tr(R.string.sign_this_request_has_expired_make_a))
            else -> error(tr(R.string.sign_the_website_answered_x_try_again, conn.responseCode))
        }
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
        return JSONObject(body).getString("link")
    } finally { conn.disconnect() }
}
