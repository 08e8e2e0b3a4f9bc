package xts.sign

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import xts.i18n.Words

/**
 * A website's request to sign: a transaction ([type] is its TransactionType) or a sign-in
 * ([type] is [SIGN_IN]). With a [callback] the signature is posted there; without one the signed
 * transaction is submitted.
 *
 * A link carries the request in its query: `tx` (the transaction JSON) or `type=SignIn`, plus
 * `origin`, `id`, and optionally `callback`, `network`, `expires` (unix seconds) and `note`.
 */
class SignRequest(
    val type: String,
    val origin: String,
    val id: String,
    val tx: JsonObject?,
    val callback: String?,
    val network: String?,
    val expires: Long?,
    val note: String?,
) {
    companion object {
        const val SIGN_IN = "SignIn"

        /** Where a request shortened to an id is fetched from; it answers `{"link": …}`. */
        private const val FETCH_BASE = "https://xrpltokenservices.com/sign/api/request/"

        fun fetchUrl(shortId: String): String {
            require(Regex("[A-Za-z0-9_-]{4,100}").matches(shortId)) {
                Words.t("signrequest_not_a_request_id", "not a request id")
            }
            return FETCH_BASE + URLEncoder.encode(shortId, "UTF-8")
        }

        /** Reads a sign-request link; throws [IllegalArgumentException] when it isn't one. */
        fun parse(link: String): SignRequest {
            val query = try { URI(link.trim()).rawQuery } catch (e: Exception) { null }
                ?: throw IllegalArgumentException(Words.t("signrequest_not_a_sign_request", "not a sign request"))
            val p = query.split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val origin = p["origin"]?.lowercase()
            val id = p["id"]
            require(origin != null && id != null) {
                Words.t("signrequest_not_a_sign_request", "not a sign request")
            }
            val callback = p["callback"]?.takeIf { it.isNotEmpty() }
            require(callback == null || callback.startsWith("https://")) {
                Words.t("signrequest_the_callback_must_be_https", "the callback must be https")
            }
            val tx = p["tx"]?.let {
                try { Json.parseToJsonElement(it).jsonObject } catch (e: Exception) {
                    throw IllegalArgumentException(Words.t("signrequest_the_transaction_isn_t_json", "the transaction isn't JSON"))
                }
            }
            val type = if (tx != null) (tx["TransactionType"] as? JsonPrimitive)?.contentOrNull
                else SIGN_IN.takeIf { p["type"].equals(SIGN_IN, ignoreCase = true) }
            require(type != null) { Words.t("signrequest_not_a_sign_request", "not a sign request") }
            // A sign-in has nothing to submit, so its signature must go back to the site.
            require(tx != null || callback != null) {
                Words.t("signrequest_a_sign_in_needs_a_callback", "a sign-in needs a callback")
            }
            return SignRequest(type, origin, id, tx, callback, p["network"], p["expires"]?.toLongOrNull(), p["note"])
        }
    }
}
