package wallet.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Verplaatst een bundel rechtstreeks tussen twee toestellen op hetzelfde wifi-netwerk.
 * De code heeft de vorm "xtsmove1:<ip>:<poort>:<geheim>"; het geheim bestaat uit
 * 16 willekeurige bytes als hex en wordt door de ontvanger als eerste regel gestuurd.
 */
object WifiMove
{
    const val PREFIX = "xtsmove1:"

    private const val MAX_BYTES = 64L * 1024 * 1024

    class NoWifi : Exception(tr(R.string.wifimove_this_device_isn_t_on_a))

    /** Eerste site-local IPv4-adres van een actieve interface, of null als er geen is. */
    fun localIp(): String? =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
                // wifi-interfaces eerst: wlan, ap en swlan boven de rest
            .sortedBy { if (it.name.startsWith("wlan") || it.name.startsWith("ap") || it.name.startsWith("swlan")) 0 else 1 }
            .flatMap { ni -> ni.inetAddresses.toList().filterIsInstance<Inet4Address>().map { ni.name to it } }
            .firstOrNull { (_, a) -> a.isSiteLocalAddress }
            ?.second?.hostAddress

    /** Ziet de tekst eruit als een code voor een wifi-overdracht? */
    fun looksLike(text: String) = text.trim().startsWith(PREFIX)

    /**
     * Ontvangende kant: maakt verbinding met het adres uit de code, stuurt het geheim
     * en leest daarna de lengte en de bytes van de bundel.
     */
    suspend fun fetch(code: String, onProgress: (Long, Long) -> Unit): ByteArray = withContext(Dispatchers.IO) {
        val body = code.trim().removePrefix(PREFIX)
        val parts = body.split(":")
        require(parts.size == 3) { tr(R.string.wifimove_that_code_is_damaged) }
        val host = parts[0]; val port = parts[1]; val secret = parts[2]

        Socket().use { s ->
            try { s.connect(InetSocketAddress(host, port.toInt()), 10_000) }
            catch (e: Exception) { throw IllegalStateException(tr(R.string.wifimove_couldn_t_reach_the_other_device)) }
            s.soTimeout = 60_000
            s.getOutputStream().apply { write((secret + "\n").toByteArray()); flush() }
            val input = DataInputStream(s.getInputStream().buffered(65536))
            val total = input.readLong()
            require(total in 1..MAX_BYTES) { tr(R.string.wifimove_the_other_device_sent_something_unexpected) }
            val out = ByteArray(total.toInt())
            var got = 0
            while (got < out.size) {
                val n = input.read(out, got, minOf(65536, out.size - got))
                if (n < 0) throw IllegalStateException(tr(R.string.wifimove_the_connection_dropped_partway_try_again))
                got += n; onProgress(got.toLong(), total)
            }
            out
        }
    }

    /**
     * Zendende kant: geeft via [onCode] de code door en wacht tot iemand zich met het
     * juiste geheim meldt; die krijgt [bundle]. Na [waitMs] zonder verbinding volgt een time-out.
     */
    suspend fun serve(
        bundle: ByteArray, onCode: (String) -> Unit, onProgress: (Long, Long) -> Unit,
        waitMs: Int = 600_000,
        host: String? = localIp(),
    ) = withContext(Dispatchers.IO) {
        val ip = host ?: throw NoWifi()
        val secret = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        ServerSocket().use { ss ->
            ss.bind(InetSocketAddress(ip, 0))
            ss.soTimeout = waitMs
            onCode("$PREFIX$ip:${ss.localPort}:$secret")
            while (true) {
                ss.accept().use { s ->
                    s.soTimeout = 30_000
                    val sock = DataInputStream(s.getInputStream())
                        // verkeerd geheim: deze verbinding sluiten en op de volgende wachten
                    val presented = sock.readLineSafe()
                    if (!MessageDigest.isEqual(presented.toByteArray(), secret.toByteArray())) return@use
                    val output = DataOutputStream(s.getOutputStream().buffered(65536))
                    output.writeLong(bundle.size.toLong())
                    var sent = 0
                    while (sent < bundle.size) {
                        val n = minOf(65536, bundle.size - sent)
                        output.write(bundle, sent, n); sent += n; onProgress(sent.toLong(), bundle.size.toLong())
                    }
                    output.flush(); return@withContext   // klaar
                }
            }
        }
    }

    // leest één regel van hoogstens 100 tekens, zodat een eindeloze regel niet blijft hangen
    private fun DataInputStream.readLineSafe(): String {
        val buf = StringBuilder()
        while (buf.length < 100) { val b = read(); if (b < 0 || b == '\n'.code) break; buf.append(b.toChar()) }
        return buf.toString()
    }
}
