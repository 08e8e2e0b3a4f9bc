// Stand-in for the token-icon service (https://icons.example/xts/token-icon/<code>/<issuer>) that wallet.app.TokenIcons reads:
// a plain square in a colour taken from the token, for tokens whose issuer is on the stand-in ledger.
package stubs.http

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import stubs.node.XrplNodeStub
import stubs.node.obj

val tokenIcons: Route.(XrplNodeStub) -> Unit = { node ->
    get("/icons.example/xts/token-icon/{code}/{issuer}") {
        val code = call.parameters["code"]!!
        val issuer = call.parameters["issuer"]!!
        if (synchronized(node.ledger) { node.ledger.root(issuer) } == null) {
            call.json(obj("error" to "unknown issuer"), HttpStatusCode.NotFound); return@get
        }
        val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val rgb = "$code|$issuer".hashCode() and 0xFFFFFF
        for (x in 0 until 32) for (y in 0 until 32) img.setRGB(x, y, rgb)
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        call.respondBytes(png, ContentType.Image.PNG)
    }
}
