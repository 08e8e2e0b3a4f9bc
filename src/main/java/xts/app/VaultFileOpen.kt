package xts.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.FileVault
import wallet.app.*

/** Runs [openWith] for [e] on the IO dispatcher and shows its result as the problem text. */
internal suspend fun openEntry(
    ctx: Context,
    vault: FileVault,
    e: FileVault.Entry,
    busy: MutableState<String?>,
    problem: MutableState<String?>,
) {
  busy.value = tr(R.string.vault_opening)
  // File work runs on IO; the state updates around it stay on the caller's dispatcher.
  val msg = withContext(Dispatchers.IO) { openWith(ctx, vault, e) }
  // The returned message replaces any earlier problem; null clears it.
  problem.value = msg
  busy.value = null
}

/** Hands [e] to another app to view or edit; null when it went, else the reason it didn't. */
internal fun openWith(ctx: Context, vault: FileVault, e: FileVault.Entry): String? = try {
  val uri = Vaults.handOut(ctx, vault, e)
  // Write access lets the other app change the copy, which onReturn then offers to save back.
  val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, e.mime)
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
  ctx.startActivity(Intent.createChooser(view, tr(R.string.vault_open_with)))
  null
} catch (ex: Exception) {
  ex.message ?: ex::class.simpleName
}
