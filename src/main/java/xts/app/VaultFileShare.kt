package xts.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.FileVault

/** Runs [shareFile] for [e] on the IO dispatcher and shows its result as the problem text. */
private suspend fun shareEntry(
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
