// Stand-in for the diagnostics receiver (POST https://reports.example/diag) that xts.app.sendDiagnostics posts to:
// keeps each report and answers with a code taken from its content.
package stubs.http

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.util.concurrent.ConcurrentHashMap
import stubs.node.Codec
import stubs.node.Keys
import stubs.node.XrplNodeStub
import stubs.node.obj

/** The reports received, by code. */
val diagnosticsReceived: MutableMap<String, String> = ConcurrentHashMap()

val diagnostics: Route.(XrplNodeStub) -> Unit = {
    post("/reports.example/diag") {
        val body = call.receiveText()
        if (body.isBlank()) { call.json(obj("error" to "empty report"), HttpStatusCode.BadRequest); return@post }
        val code = Codec.hex(Keys.sha256(body.toByteArray())).take(8)
        diagnosticsReceived[code] = body
        call.json(obj("code" to code))
    }
}
