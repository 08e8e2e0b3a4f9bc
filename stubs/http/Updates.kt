// Stand-in for the update server (https://wallet-site.example/app/release.json and /app/release.apk) that wallet.app.Updater
// reads: a release of [versionName] (code [versionCode]) whose apk is a small zip made when the stand-in is built.
package stubs.http

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import stubs.node.Keys
import stubs.node.XrplNodeStub
import stubs.node.obj

fun updates(versionCode: Int, versionName: String): Route.(XrplNodeStub) -> Unit {
    val apk = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> z.putNextEntry(ZipEntry("version.txt")); z.write("$versionCode $versionName\n".toByteArray()); z.closeEntry() }
    }.toByteArray()
    val sha = Keys.sha256(apk).joinToString("") { "%02x".format(it) }
    return {
        get("/wallet-site.example/app/release.json") {
            call.json(obj("version_code" to versionCode, "version_name" to versionName, "size" to apk.size, "sha256" to sha, "apk" to "/app/release.apk"))
        }
        get("/wallet-site.example/app/release.apk") {
            call.respondBytes(apk, ContentType.parse("application/vnd.android.package-archive"))
        }
    }
}

