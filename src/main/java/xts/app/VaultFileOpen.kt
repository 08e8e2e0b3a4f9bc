package xts.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.vault.FileVault

/** Runs [openWith] for [e] on the IO dispatcher and shows its result as the problem text. */
private suspend fun openEntry(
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
