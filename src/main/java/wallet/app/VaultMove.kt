package wallet.app

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.FileVault
import xts.vault.VaultTransfer

/** Moves vault files to another device, over WiFi or through a shared file. */
object VaultMove {

  const val PREFIX = "xtsvault1:"

  /** Serve as host; blocks until the receiver takes the files or time runs out. */
  suspend fun serve(
    vault: FileVault,
    ids: List<String>,
    onCode: (String) -> Unit,
    onProgress: (done: Int, total: Int) -> Unit,
    waitMs: Int = 600_000,
    host: String? = WifiMove.localIp()
  ) = withContext(Dispatchers.IO) {
    val ip = host ?: throw WifiMove.NoWifi()
    // 16 bytes give 32 hex characters, well inside readCappedLine's 100-character cap.
    val session = ByteArray(16).also { SecureRandom().nextBytes(it) }.hex()
    val key = VaultTransfer.newKey()
    ServerSocket().use { server ->
      server.bind(InetSocketAddress(ip, 0))
      // The timeout applies to each accept call, so every rejected connection restarts the wait;
      // with no connection, accept throws and serve ends.
      server.soTimeout = waitMs
      // fetch splits this on ':' and expects exactly four parts, so the address must contain no
      // colon; 32 key bytes give the 64 hex characters it checks for.
      onCode(PREFIX + "$ip:${server.localPort}:$session:" + key.asByteArray().copyOf().hex())
      // A wrong session token only gets its connection closed; the right one
      // ends the wait.
      while (true) {
        server.accept().use {
          it.soTimeout = 60_000
          val line = DataInputStream(it.getInputStream()).readCappedLine()
          // MessageDigest.isEqual, not ==: string equality leaks the shared
          // secret one mismatched byte at a time.
          val ok = MessageDigest.isEqual(line.toByteArray(), session.toByteArray())
          // Closes only this connection; the loop accepts the next one.
          if (!ok) return@use
          val out = BufferedOutputStream(it.getOutputStream(), 65_536)
          val writer = VaultTransfer.Writer(key, { out.write(it) })
          ids.forEachIndexed { i, path ->
            onProgress(i + 1, ids.size)
            val (size, open) = vault.transferBody(path)
            writer.file(vault.transferMeta(path), size, open)
          }
          writer.finish()
          out.flush()
          // Wait for the receiver's acknowledgement byte before closing; the
          // read timeout bounds the wait.
          try {
            it.getInputStream().read()
          } catch (_: Exception) {
          }
          // Leaves the accept loop; use then closes the server socket.
          return@withContext
        }
      }
    }
  }

  /** Pull files from the peer into our vault. */
  suspend fun fetch(
    vault: FileVault,
    code: String,
    onProgress: (done: Int) -> Unit
  ): Int = withContext(Dispatchers.IO) {
    val parts = code.trim().removePrefix(PREFIX).split(":")
    require(parts.size == 4 && parts[3].length == 64) {
      tr(R.string.wifimove_that_code_is_damaged)
    }
    Socket().use {
      try {
        // A non-numeric port fails here too and is reported as unreachable.
        it.connect(InetSocketAddress(parts[0], parts[1].toInt()), 10_000)
      } catch (_: Exception) {
        throw IllegalStateException(tr(R.string.wifimove_couldn_t_reach_the_other_device))
      }
      it.soTimeout = 60_000
      it.getOutputStream().apply {
        // The newline ends the host's readCappedLine.
        write((parts[2] + "\n").toByteArray())
        flush()
      }
      val key = parts[3].unhex()
      // Buffer the socket so the decryptor's small reads don't each go to the
      // network.
      val input = BufferedInputStream(it.getInputStream(), 65_536)
      var done = 0
      VaultTransfer.read(
        key, { input.read(it) },
        { meta, _, body ->
          vault.transferIn(meta, body)
          onProgress(++done)
        }
      )
      // Acknowledge only after the vault has every byte.
      try {
        it.getOutputStream().apply {
          write(1)
          flush()
        }
      } catch (_: Exception) {
      }
      done
    }
  }

  /** Writes the files to an encrypted file in the cache for sharing; readFile reads it on the other device. */
  fun writeFile(
    ctx: Context,
    vault: FileVault,
    ids: List<String>,
    code: String,
    onProgress: (done: Int, total: Int) -> Unit
  ): File {
    val dir = File(ctx.cacheDir, "vault-share").apply { mkdirs() }
    // Locale.ROOT keeps the digits ASCII; two shares within one minute get the same name and the
    // later overwrites.
    val stamp = SimpleDateFormat("yyyy-MM-dd HHmm", Locale.ROOT).format(Date())
    val out = File(dir, "XTS vault $stamp.xtsvault")
    // A fresh salt per file, passed to Writer so peekFile can recover it.
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toUByteArray()
    val key = VaultTransfer.keyFromCode(code, salt)
    try {
      BufferedOutputStream(FileOutputStream(out), 1 shl 20).use { sink ->
        val writer = VaultTransfer.Writer(key, { sink.write(it) }, salt)
        ids.forEachIndexed { i, path ->
          onProgress(i + 1, ids.size)
          val (size, open) = vault.transferBody(path)
          writer.file(vault.transferMeta(path), size, open)
        }
        writer.finish()
      }
      // use has closed and flushed the sink by here, so a failed flush also deletes the file.
      return out
    } catch (e: Throwable) {
      // Don't leave a partial file behind.
      out.delete()
      throw e
    }
  }

  fun peekFile(ctx: Context, uri: Uri): UByteArray? =
    try {
      ctx.contentResolver.openInputStream(uri)!!.use { ins ->
        // Read up to 26 header bytes; the stream may end sooner.
        val buf = ByteArray(26)
        var n = 0
        while (n < buf.size) {
          val r = ins.read(buf, n, buf.size - n)
          if (r < 0) break
          n += r
        }
        // Only a header of kind 'F' yields a salt; a short stream, another kind or any failure
        // gives null.
        VaultTransfer.peek(buf.copyOf(n))?.takeIf { it.first == 'F' }?.second
      }
    } catch (_: Exception) {
      null
    }

  /** Imports a file written by writeFile; the salt comes from peekFile. */
  fun readFile(
    ctx: Context,
    vault: FileVault,
    uri: Uri,
    salt: UByteArray,
    code: String,
    onProgress: (done: Int) -> Unit
  ): Int {
    val key = VaultTransfer.keyFromCode(code, salt)
    var done = 0
    ctx.contentResolver.openInputStream(uri)!!.use { ins ->
      // 1 MiB buffer over the content provider stream.
      val buffered = BufferedInputStream(ins, 1 shl 20)
      VaultTransfer.read(
        key, { buf -> buffered.read(buf) },
        { meta, _, body ->
          vault.transferIn(meta, body)
          onProgress(++done)
        }
      )
    }
    return done
  }

  // Reads one line of at most 100 characters, without the newline. Named apart from
  // DataInputStream's own readLine, which would be called instead of an extension of that name.
  private fun DataInputStream.readCappedLine(): String {
    val sb = StringBuilder()
    // The cap bounds memory when a peer never sends a newline; end of stream returns what was
    // read.
    while (sb.length < 100) {
      val c = read()
      if (c < 0 || c == '\n'.code) break
      sb.append(c.toChar())
    }
    return sb.toString()
  }

  fun looksLike(text: String) = text.trim().startsWith(PREFIX)

  fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
  /**
   * Non-hex input throws; an odd length drops the last character.
   */
  private fun String.unhex() = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }.asUByteArray()
}
