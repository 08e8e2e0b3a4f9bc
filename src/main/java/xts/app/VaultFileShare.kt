package xts.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.FileVault
import wallet.app.*

/** Runs [shareFile] for [e] on the IO dispatcher and shows its result as the problem text. */
internal suspend fun shareEntry(
    ctx: Context,
    vault: FileVault,
    e: FileVault.Entry,
    busy: MutableState<String?>,
    problem: MutableState<String?>,
) {
  // Sharing shows the same progress text as opening.
  busy.value = tr(R.string.vault_opening)
  val msg = withContext(Dispatchers.IO) { shareFile(ctx, vault, e) }
  // The returned message replaces any earlier problem; null clears it.
  problem.value = msg
  busy.value = null
}

/** Shares a copy of [e] through the system share sheet; null when it went, else the reason it didn't. */
internal fun shareFile(ctx: Context, vault: FileVault, e: FileVault.Entry): String? = try {
  val uri = Vaults.shareOut(ctx, vault, e)
  val send = Intent(Intent.ACTION_SEND).setType(e.mime).putExtra(Intent.EXTRA_STREAM, uri)
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  ctx.startActivity(Intent.createChooser(send, tr(R.string.vault_share_target)))
  null
} catch (ex: Exception) {
  ex.message ?: ex::class.simpleName
}
