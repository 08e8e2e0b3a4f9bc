/*
 * Imports the picked URIs into the vault, showing progress in busy, then clears busy, signals the
 * change and stores the saved URIs in originals.
 */
package xts.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import xts.vault.FileVault
import wallet.app.*

suspend fun pickVaultUris(
    ctx: Context,
    vault: FileVault,
    uris: List<Uri>,
    onChanged: () -> Unit,
    busy: MutableState<String?>,
    originals: MutableState<List<Uri>?>,
    problem: MutableState<String?>,
) {
    val (saved, failed) = importAll(ctx, uris, vault) { busy.value = it }
    busy.value = null
    onChanged()
    originals.value = saved
    // Failures are joined one per line.
    if (failed.isNotEmpty()) problem.value = failed.joinToString("\n")
}
