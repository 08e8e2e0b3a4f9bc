/*
 * Imports one clip item's URI into the vault, showing progress in busy, then clears busy and
 * signals the change.
 */
package xts.app

import android.content.ClipData
import android.content.Context
import androidx.compose.runtime.MutableState
import xts.vault.FileVault
import wallet.app.*

suspend fun importVaultItem(
    ctx: Context,
    vault: FileVault,
    item: ClipData.Item,
    onChanged: () -> Unit,
    busy: MutableState<String?>,
    problem: MutableState<String?>,
    note: MutableState<String?>,
) {
    val uris = listOf(item.uri)
    val (saved, failed) = importAll(ctx, uris, vault) { busy.value = it }
    busy.value = null
    onChanged()
    // Failures win over success, so the saved note appears only when nothing failed.
    when {
        failed.isNotEmpty() -> problem.value = failed.joinToString("\n")
        saved.isNotEmpty() -> note.value = tr(R.string.vault_saved)
    }
}
