package xts.app

import androidx.compose.runtime.MutableState
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.msg.KeyTransfer
import xts.vault.Vault
import wallet.app.*

// Read the picked file in the background, apply what's inside, and add the outcome to the notes.
internal suspend fun moveInPickFile(
    wallet: Vault.Wallet, ctx: Context, uri: Uri,
    keysIn: MutableState<Boolean>,
    notes: MutableState<List<Pair<Boolean, String>>>,
    busy: MutableState<Any?>,
) {
    // Every path yields one note, so a failed pick still shows a result and clears busy.
    val outcome = try {
        // Read off the main thread.
        val bytes = withContext(Dispatchers.IO) { readNoteBytes(ctx, uri) }
        val report = Messaging.applyBundle(wallet, bytes)
        val what = moveInSummary(report)
        // Set only after the bundle applied without throwing.
        keysIn.value = true
        true to what
    } catch (e: KeyTransfer.WrongWallet) {
        // The file belongs to a different wallet.
        false to tr(R.string.messages_that_file_is_for_a_different)
    } catch (e: Exception) {
        // Fall back to a generic message when the error has none.
        false to (e.message ?: tr(R.string.messages_that_file_didn_t_work))
    }
    // Appends rather than replaces, keeping notes from earlier picks.
    notes.value = notes.value + outcome
    busy.value = null
}
