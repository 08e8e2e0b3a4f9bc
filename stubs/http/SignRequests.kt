// Stand-in for the sign-request service (xrpltokenservices.com/sign: a request's short id → {"link": …}, and the key
// that signs the requests it files) and for a website's callback that receives what the user approved
// (POST {account, public_key, signature}).
package stubs.http

import com.ionspin.kotlin.crypto.signature.Signature
import fr.acinq.secp256k1.Secp256k1
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import stubs.node.Codec
import stubs.node.Keys
import stubs.node.Ledger
import stubs.node.XrplNodeStub

/**
 * A website at [site] that asks for signatures, and the sign-request service it files them with. [offer] builds a
 * request (its callback is `https://<site>/callback/<id>`) in the app's link format, `https://xrpltokenservices.com/sign#`
 * then the request JSON and the service's Ed25519 signature, both base64url; the service signs only a request whose
 * origin is the site that files it, and keeps the link under a short id. The callback checks a sign-in's signature
 * against the account and keeps what it received in [received], by request id.
 */
class SignRequests(private val site: String = "site.example") {
    private val links = ConcurrentHashMap<String, String>()
    private val pending = ConcurrentHashMap<String, JsonObject?>()
    private val key by lazy { Signature.keypair() }
    val received = ConcurrentHashMap<String, JsonObject>()

    /**
     * A new request to sign [tx] (a sign-in when null) for [origin] on [network], open until [expires] (ledger time),
     * replying to the site's callback when [reply]; returns (short id, link).
     */
    fun offer(origin: String, tx: JsonObject? = null, network: String = "devnet",
              expires: Long = System.currentTimeMillis() / 1000 - Ledger.RIPPLE_EPOCH + 600, reply: Boolean = true): Pair<String, String> {
        val id = Codec.hex(ByteArray(8).also { SecureRandom().nextBytes(it) }).lowercase()
        val request = buildJsonObject {
            put("xts", 1)
            put("origin", origin)
            put("id", id)
            put("expires", expires)
            if (reply) put("callback", "https://$site/callback/$id")
            if (tx != null) { put("network", network); put("tx", tx) }
            else put("signin", buildJsonObject { put("site", origin); put("id", id) })
        }.toString().toByteArray()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val signature = if (origin == site) "." + b64.encodeToString(Signature.detached(request.toUByteArray(), key.secretKey).toByteArray()) else ""
        val link = "https://xrpltokenservices.com/sign#" + b64.encodeToString(request) + signature
        val short = id.take(10)
        links[short] = link
        pending[id] = tx?.let { JsonObject(it + ("origin" to JsonPrimitive(origin))) } ?: buildJsonObject { put("origin", origin) }
        return short to link
    }

    val service: Route.(XrplNodeStub) -> Unit = { _ ->
        get("/xrpltokenservices.com/sign/api/key") {
            call.respondText(buildJsonObject { put("public_key", Codec.hex(key.publicKey.toByteArray())) }.toString(), ContentType.Application.Json)
        }
        get("/xrpltokenservices.com/sign/api/request/{id}") {
            val link = links[call.parameters["id"]]
            if (link == null) call.respondText("""{"error":"not found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
            else call.respondText(buildJsonObject { put("link", link) }.toString(), ContentType.Application.Json)
        }
        post("/$site/callback/{id}") {
            val id = call.parameters["id"]!!
            val (status, error) = try {
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                fun s(k: String) = (body[k] as? JsonPrimitive)?.contentOrNull ?: error("no $k")
                val asked = pending[id] ?: error("unknown request")
                val pub = Codec.unhex(s("public_key"))
                require(Keys.address(Keys.accountIdFor(pub)) == s("account")) { "the key is not the account's" }
                if (asked["TransactionType"] == null) {
                    val message = "${(asked["origin"] as JsonPrimitive).content} sign-in\nid: $id\naccount: ${s("account")}".toByteArray()
                    require(verify(pub, Codec.unhex(s("signature")), message)) { "bad signature" }
                } else Codec.unhex(s("signature"))
                received[id] = body
                pending.remove(id)
                HttpStatusCode.OK to null
            } catch (e: Exception) {
                HttpStatusCode.BadRequest to (e.message ?: "bad request")
            }
            call.respondText(buildJsonObject { if (error == null) put("ok", true) else put("error", error) }.toString(), ContentType.Application.Json, status)
        }
    }

    private fun verify(pub: ByteArray, sig: ByteArray, data: ByteArray): Boolean = try {
        if (pub.size == 33 && pub[0] == 0xED.toByte()) { Signature.verifyDetached(sig.toUByteArray(), data.toUByteArray(), pub.copyOfRange(1, 33).toUByteArray()); true }
        else Secp256k1.verify(sig, Keys.sha512Half(data), pub)
    } catch (e: Exception) { false }
}
