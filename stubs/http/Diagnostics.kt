// Stand-in for the diagnostics receiver (reports.example/diag): takes a text report by POST and answers {code}, the receipt.
package stubs.http

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import stubs.node.XrplNodeStub
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps every report it receives, by receipt code (the first 8 hex digits of the report's SHA-256, upper case). */
class Diagnostics {
    val received = CopyOnWriteArrayList<Pair<String, String>>()

    val route: Route.(XrplNodeStub) -> Unit = {
        post("/reports.example/diag") {
            val body = call.receiveText()
            if (body.isBlank()) return@post call.respondText("empty report", status = HttpStatusCode.BadRequest)
            val code = MessageDigest.getInstance("SHA-256").digest(body.encodeToByteArray())
                .take(4).joinToString("") { "%02X".format(it) }
            received += code to body
            call.respondText(JsonObject(mapOf("code" to JsonPrimitive(code))).toString(), ContentType.Application.Json)
        }
    }
}
