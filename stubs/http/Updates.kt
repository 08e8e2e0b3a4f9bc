// Stand-in for the update server (wallet-site.example): the release description /app/release.json and the APK /app/release.apk.
package stubs.http

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import stubs.node.XrplNodeStub
import java.security.MessageDigest

/** Publishes one release at a time; the description's size and SHA-256 are worked out from the APK bytes. */
class Updates {
    @Volatile var code = 0
    @Volatile var name = ""
    @Volatile var apk = ByteArray(0)

    fun publish(code: Int, name: String, apk: ByteArray) { this.apk = apk; this.name = name; this.code = code }

    private fun description(): String {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        return JsonObject(mapOf("version_code" to JsonPrimitive(code), "version_name" to JsonPrimitive(name),
            "size" to JsonPrimitive(apk.size), "sha256" to JsonPrimitive(sha))).toString()
    }

    val route: Route.(XrplNodeStub) -> Unit = {
        get("/wallet-site.example/app/release.json") { call.respondText(description(), ContentType.Application.Json) }
        get("/wallet-site.example/app/release.apk") {
            call.respondBytes(apk, ContentType.parse("application/vnd.android.package-archive"))
        }
    }
}
