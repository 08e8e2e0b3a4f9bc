// Stand-ins for the app's HTTP services: the list that XrplNodeStub serves next to the node.
package stubs.http

import io.ktor.server.routing.Route
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import stubs.node.XrplNodeStub

/** All the HTTP stand-ins, for [XrplNodeStub]'s services; the update server offers [versionCode] with a small zip as its apk. */
fun allServices(versionCode: Int, versionName: String): List<Route.(XrplNodeStub) -> Unit> {
    val apk = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> z.putNextEntry(ZipEntry("version.txt")); z.write("$versionCode $versionName\n".toByteArray()); z.closeEntry() }
    }.toByteArray()
    val updates = Updates().apply { publish(versionCode, versionName, apk) }
    return listOf(fxRates, tokenServices, tokenIcons, pools, worth, donations, exchanges, updates.route, Diagnostics().route, SignRequests().service)
}
