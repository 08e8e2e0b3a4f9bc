package wallet.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLConnection
import java.security.MessageDigest
import xts.vault.FileVault

object Vaults {
  /**
   * 1 MiB, 1048576 bytes.
   */
  const val TEXT_EDIT_MAX = 1024L * 1024L

  /* The vault, created on first use. */
  private var vault: FileVault? = null

  /* Copies opened in other apps since the last onReturn. */
  private val handedOut = mutableListOf<HandedOut>()

  /* Handed-out copies that were changed and are kept until saved back or discarded. */
  val changed = mutableStateListOf<HandedOut>()

  /* A vault file handed out to another app, tracked so onReturn can tell whether it was changed
     (by modification time and size, then by content hash): untouched copies are deleted, changed
     ones are kept in [changed]. */
  class HandedOut(val id: String, val name: String, val file: java.io.File, val modified: Long, val size: Long, val sha: ByteArray)

  /* Uris and optional text shared in, waiting to be handled. */
  class Incoming(val uris: List<Uri>, val text: String?)

  /* Pending share, held as Compose state. */
  var incoming: Incoming? by mutableStateOf(null)

  fun get(ctx: Context): FileVault =
    vault ?: FileVault(DirFiles(ctx), KeystoreDevice(ctx), AndroidBlobs(File(ctx.filesDir, "vault")),
      { System.currentTimeMillis() }).also { it.tidy(); vault = it }

  private fun shareDir(ctx: Context) = File(ctx.cacheDir, "vault-share")

  /* Decrypted copies opened in other apps. */
  private fun openDir(ctx: Context) = File(ctx.cacheDir, "vault-open")

  private fun sha(f: File): ByteArray {
    val md = MessageDigest.getInstance("SHA-256")
    f.inputStream().buffered(1 shl 20).use { ins -> val buf = ByteArray(65536); var n: Int; while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n) }
    return md.digest()
  }

  /* Decrypts an entry into dir under a sanitized name, hashing it on the way. */
  private fun copyOut(ctx: Context, vault: FileVault, e: FileVault.Entry, dir: File): Pair<File, ByteArray> {
    dir.mkdirs()
    // Every character outside letters, digits, dot, underscore, space and hyphen becomes an
    // underscore, capped at 80 chars, e.g. "a/b:c.pdf" gives "a_b_c.pdf".
    val safe = Regex("[^A-Za-z0-9._ -]").replace(e.name, "_").take(80)
    val f = File(dir, safe.ifBlank { "file" })
    val md = MessageDigest.getInstance("SHA-256")
    // The hash is taken over the same decrypted bytes as they are written, so it matches the file
    // without reading it back.
    BufferedOutputStream(FileOutputStream(f), 1 shl 20).use { out -> vault.open(e.id, { md.update(it); out.write(it) }) }
    return f to md.digest()
  }

  fun clearOpened(ctx: Context) {
    openDir(ctx).listFiles()?.forEach { it.delete() }
    shareDir(ctx).listFiles()?.forEach { it.delete() }
    // Changed copies not yet saved back are dropped too.
    handedOut.clear()
    changed.clear()
  }

  /* Deletes a handed-out copy and forgets that it was changed. */
  fun discard(h: HandedOut) { h.file.delete(); changed.remove(h) }

  fun handOut(ctx: Context, vault: FileVault, e: FileVault.Entry): Uri {
    // Settles earlier hand-outs first, which deletes their unchanged copies before the new one is
    // written.
    onReturn(ctx)
    // A changed copy of the same entry, kept since an earlier hand-out, is handed out again as is.
    changed.firstOrNull { it.id == e.id }?.let { return FileProvider.getUriForFile(ctx, ctx.packageName + ".updates", it.file) }
    val (f, sha) = copyOut(ctx, vault, e, openDir(ctx))
    // Modification time and size are read just after writing, as the baseline onReturn compares
    // against.
    handedOut += HandedOut(e.id, e.name, f, f.lastModified(), f.length(), sha)
    // The authority must match the FileProvider declared for this package.
    return FileProvider.getUriForFile(ctx, ctx.packageName + ".updates", f)
  }

  /**
   * Share copies are not tracked; only onLock or clearOpened deletes them.
   */
  fun shareOut(ctx: Context, vault: FileVault, e: FileVault.Entry): Uri =
    FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", copyOut(ctx, vault, e, shareDir(ctx)).first)

  fun isImage(e: FileVault.Entry): Boolean = e.mime.startsWith("image/")

  fun isPdf(e: FileVault.Entry): Boolean = e.mime == "application/pdf" || e.name.endsWith(".pdf", ignoreCase = true)

  fun isText(e: FileVault.Entry): Boolean =
    e.mime.startsWith("text/") || listOf(".txt", ".md", ".csv", ".json", ".log").any { e.name.endsWith(it, ignoreCase = true) }

  fun onLock(ctx: Context) {
    shareDir(ctx).listFiles()?.forEach { it.delete() }
  }

  /* Moves changed handed-out copies into [changed] and deletes every other opened copy. */
  fun onReturn(ctx: Context) {
    for (h in handedOut) {
      // Skips copies already in changed, so repeated returns never add one twice.
      if (!h.file.exists() || changed.any { it.file == h.file }) continue
      val untouched = h.file.lastModified() == h.modified && h.file.length() == h.size
      // Time and size are the cheap check; a newer timestamp with identical content still counts
      // as untouched.
      if (untouched || sha(h.file).contentEquals(h.sha)) continue
      changed += h
    }
    handedOut.clear()
    // Deletes every file in the directory not in changed, even ones with no record.
    openDir(ctx).listFiles()?.forEach { f -> if (!changed.any { it.file == f }) f.delete() }
  }

  /* Writes a changed copy back over its entry, or as a new entry if that one is gone. */
  fun saveBack(vault: FileVault, h: HandedOut) {
    BufferedInputStream(FileInputStream(h.file), 1 shl 20).use { ins ->
      val read = { buf: ByteArray -> ins.read(buf) }
      if (vault.entries().any { it.id == h.id }) vault.replace(h.id, read)
      else vault.add(h.name, URLConnection.guessContentTypeFromName(h.name) ?: "application/octet-stream", read)
    }
    // Runs only if the write succeeded; on an exception the copy stays in changed.
    discard(h)
  }
}
