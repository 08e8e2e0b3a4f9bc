package wallet.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.FileCrypt
import xts.vault.FileVault

/* Import everything picked/shared into the vault, streaming each file and reporting progress
   through busy. Oversize files and failures come back as messages next to the imported uris. */
internal suspend fun importAll(ctx: Context, uris: List<Uri>, vault: FileVault, busy: (String?) -> Unit): Pair<List<Uri>, List<String>> = withContext(Dispatchers.IO) {
  val cr = ctx.contentResolver
  val done = mutableListOf<Uri>()
  val errors = mutableListOf<String>()
  uris.forEachIndexed { i, uri ->
    var name = "file"; var size = -1L
    try {
      cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
          val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (ni >= 0) name = c.getString(ni) ?: name
          val si = c.getColumnIndex(OpenableColumns.SIZE); if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
        }
      }
      // Limit is 100 MiB (104857600 bytes). An unknown size (-1) passes this check, so oversize
      // streams are caught by FileCrypt.TooBig below instead.
      if (size > 100L * 1024 * 1024) { errors += tr(R.string.vault_too_big_x, name); return@forEachIndexed }
      // Resolver type first, then a guess from the name, then a generic binary type.
      val mime = cr.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
      // A null stream fails the !! here, which the generic catch reports as couldn't save; the
      // other uris are still imported.
      cr.openInputStream(uri)!!.use { ins ->
        vault.add(name, mime, { buf -> ins.read(buf) }) { n ->
          busy("${tr(R.string.vault_saving_x_of_x, i + 1, uris.size)}${if (size > 0) " · ${n * 100 / size}%" else ""}")
        }
      }
      done += uri
    } catch (e: FileCrypt.TooBig) { errors += tr(R.string.vault_too_big_x, name) }
    catch (e: Exception) { errors += tr(R.string.vault_couldnt_save_x, name, e.message ?: e::class.simpleName) }
  }
  done to errors
}
