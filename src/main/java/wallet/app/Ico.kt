package wallet.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Every icon is a value built once when the object initializes, including icons that are
 * never shown.
 */
object Ico {
    val xrp: ImageVector
    val wallet: ImageVector
    val messages: ImageVector
    val contacts: ImageVector
    val settings: ImageVector
    val lock: ImageVector
    val scan: ImageVector
    val down: ImageVector
    val back: ImageVector
    val send: ImageVector
    val receive: ImageVector
    val plus: ImageVector
    val trash: ImageVector
    val info: ImageVector
    val pool: ImageVector
    
    val heart: ImageVector
    val close: ImageVector
    val check: ImageVector
    val swap: ImageVector
    val next: ImageVector
    val clip: ImageVector
    val mail: ImageVector
    val paperPlane: ImageVector
    val search: ImageVector
    val finger: ImageVector
    val copy: ImageVector
    val share: ImageVector
    val clock: ImageVector
    val globe: ImageVector
    val server: ImageVector
    val download: ImageVector
    val help: ImageVector
    val shield: ImageVector
    val key: ImageVector
    val repeat: ImageVector
    val vault: ImageVector
    val photo: ImageVector
    val doc: ImageVector
    val note: ImageVector
    val camera: ImageVector
    val eye: ImageVector
    val eyeOff: ImageVector
    val chart: ImageVector
    val sparkle: ImageVector

    init {
        // xrp is the only icon not built through line. Its builder takes 34f in both viewport
        // slots where line uses 24f. It also gets a translated group, which is cleared before
        // the vector is built.
        val vb = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 34f, viewportHeight = 34f)
        vb.addGroup(translationX = 3.7f, translationY = 1f)
        // Here the path is filled rather than stroked, the reverse of line.
        vb.addPath(addPathNodes("M21.7 6h4.7l-9.8 9.7c-1.8 1.8-4.6 1.8-6.4 0L.4 6h4.7l7.5 7.4c.9.9 2.4.9 3.3 0L21.7 6zM5 26H.3l9.9-9.8c1.8-1.8 4.6-1.8 6.4 0l9.9 9.8h-4.7l-7.6-7.5c-.9-.9-2.4-.9-3.3 0L5 26z"), fill = SolidColor(Color.Black))
        vb.clearGroup()
        xrp = vb.build()
        // Every icon from here on comes from line, so the 24 and 1.8f values set there apply to
        // these too, not only to the icons below the 24×24 comment.
        wallet = line("M5 6h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2z", "M3 10h18M16 15h2")
        messages = line("M21 12a8 8 0 0 1-11.6 7.1L4 20l1-4.6A8 8 0 1 1 21 12z")
        contacts = line("M5 4h12a2 2 0 0 1 2 2v14H7a2 2 0 0 1-2-2V4z", "M9 9h6M9 13h4")
        settings = line("M9.35 5.09 L9.75 2.26 L14.25 2.26 L14.65 5.09 L16.66 6.25 L19.31 5.18 L21.56 9.08 L19.31 10.84 L19.31 13.16 L21.56 14.92 L19.31 18.82 L16.66 17.75 L14.65 18.91 L14.25 21.74 L9.75 21.74 L9.35 18.91 L7.34 17.75 L4.69 18.82 L2.44 14.92 L4.69 13.16 L4.69 10.84 L2.44 9.08 L4.69 5.18 L7.34 6.25Z", "M15 12a3 3 0 1 1-6 0a3 3 0 1 1 6 0z")
        lock = line("M7 11h10a2 2 0 0 1 2 2v6a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2v-6a2 2 0 0 1 2-2z", "M8 11V7a4 4 0 0 1 8 0v4")
        scan = line("M4 8V5a1 1 0 0 1 1-1h3M16 4h3a1 1 0 0 1 1 1v3M20 16v3a1 1 0 0 1-1 1h-3M8 20H5a1 1 0 0 1-1-1v-3M4 12h16")
        down = line("M6 9l6 6 6-6")
        back = line("M15 18l-6-6 6-6")

        send = line("M7 17L17 7M9 7h8v8")
        receive = line("M17 7L7 17M15 17H7V9")
        plus = line("M12 5v14M5 12h14")
        trash = line("M3 6h18M8 6V4h8v2M6 6l1 14h10l1-14")
        info = line("M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0z", "M12 11v5M12 8h.01")
        pool = line("M3 12a5.5 5.5 0 1 0 11 0a5.5 5.5 0 1 0 -11 0z", "M10 12a5.5 5.5 0 1 0 11 0a5.5 5.5 0 1 0 -11 0z")
        // ── 24×24 viewbox, 1.8 stroke ──
        heart      = line("M12 20s-7-4.4-7-10a4 4 0 0 1 7-2.6A4 4 0 0 1 19 10c0 5.6-7 10-7 10z")
        close      = line("M6 6l12 12M18 6L6 18")
        check      = line("M5 12l5 5L20 7")
        swap       = line("M7 4L3 8l4 4M3 8h14M17 20l4-4-4-4M21 16H7")
        next       = line("M9 6l6 6-6 6")
        clip       = line("M21 11l-8.5 8.5a5 5 0 0 1-7-7L14 4a3.5 3.5 0 0 1 5 5l-8.5 8.5a2 2 0 0 1-3-3L15 7")
        mail       = line("M5 5h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2z", "M3 7l9 6 9-6")
        paperPlane = line("M22 2L11 13M22 2l-7 20-4-9-9-4 20-7z")
        search     = line("M18 11a7 7 0 1 1-14 0a7 7 0 1 1 14 0z", "M20 20l-3.5-3.5")
        finger     = line("M7.5 19a9 9 0 0 1-1.5-5v-2a6 6 0 0 1 12 0v2", "M10 19.5a6 6 0 0 1-1-3.5v-4a3 3 0 0 1 6 0v4", "M12 12v4.5")
        copy       = line("M11 9h7a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2h-7a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2z", "M5 15V5a1 1 0 0 1 1-1h10")
        share      = line("M20.5 5a2.5 2.5 0 1 1-5 0a2.5 2.5 0 1 1 5 0z", "M8.5 12a2.5 2.5 0 1 1-5 0a2.5 2.5 0 1 1 5 0z", "M20.5 19a2.5 2.5 0 1 1-5 0a2.5 2.5 0 1 1 5 0z", "M8.2 10.8l7.6-4.4M8.2 13.2l7.6 4.4")
        clock      = line("M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0z", "M12 7v5l3 2")
        globe      = line("M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0z", "M3 12h18M12 3a14 14 0 0 1 0 18M12 3a14 14 0 0 0 0 18")
        server     = line("M5 4h14a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z", "M5 13h14a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2z", "M7 7.5h.01M7 16.5h.01")
        download   = line("M12 3v12M7 10l5 5 5-5M5 21h14")
        help       = line("M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0z", "M9.5 9.5a2.5 2.5 0 1 1 3.5 2.3c-.6.3-1 .8-1 1.5v.7M12 17h.01")
        shield     = line("M12 3l8 3v6c0 5-3.5 8-8 9c-4.5-1-8-4-8-9V6l8-3z")
        key        = line("M10 14a4 4 0 1 1 0-0.01z", "M13 11l8-8M17 7l3 3")
        repeat     = line("M17 2l3 3-3 3", "M4 11V9a4 4 0 0 1 4-4h12", "M7 22l-3-3 3-3", "M20 13v2a4 4 0 0 1-4 4H4")
        vault      = line("M4 5h16a1 1 0 0 1 1 1v12a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1z", "M13 12a2.5 2.5 0 1 1-5 0a2.5 2.5 0 1 1 5 0z", "M10.5 9.5V8M17 10v4M6 19v1.5M18 19v1.5")
        photo      = line("M4 5h16a1 1 0 0 1 1 1v12a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1z", "M3 16l5-5 4 4 3-3 6 6", "M16.5 9a1.5 1.5 0 1 1 0 0.01z")
        doc        = line("M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8z", "M14 3v5h5")
        note       = line("M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8z", "M14 3v5h5", "M8.5 12.5h7M8.5 16h5")
        camera     = line("M4 8h3l2-3h6l2 3h3a1 1 0 0 1 1 1v9a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V9a1 1 0 0 1 1-1z", "M15.5 13a3.5 3.5 0 1 1-7 0a3.5 3.5 0 1 1 7 0z")
        eye        = line("M2 12s3.5-7 10-7 10 7 10 7-3.5 7-10 7S2 12 2 12z", "M12 9a3 3 0 1 1 0 6a3 3 0 1 1 0-6z")
        eyeOff     = line("M2 12s3.5-7 10-7 10 7 10 7-3.5 7-10 7S2 12 2 12z", "M4 4l16 16")
        chart      = line("M3 20h18", "M6 20v-6M11 20V8M16 20v-9M21 20V4")
        sparkle    = line("M12 3l2.2 6.8L21 12l-6.8 2.2L12 21l-2.2-6.8L3 12l6.8-2.2z")
    }

    /**
     * Builds one icon from any number of path strings. Each call uses a fresh builder, so icons
     * share no builder state. Each string is parsed and added to that builder in argument order.
     * With no arguments, the empty vector is returned with nothing added.
     */
    private fun line(vararg paths: String): ImageVector {
        val vb = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        for (p in paths) {
            // Every path gets the same 1.8f width and round cap and join, so all strings of one
            // icon and all icons from this method receive identical settings. Changing any of
            // them affects every icon except xrp.
            vb.addPath(addPathNodes(p), fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
        return vb.build()
    }
}
