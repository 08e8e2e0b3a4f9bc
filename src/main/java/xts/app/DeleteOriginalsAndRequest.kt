package xts.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteOriginalsAndRequest(
    ctx: Context,
    mediaDelete: ActivityResultLauncher<IntentSenderRequest>,
    list: List<Uri>,
    note: MutableState<String?>,
) {
    // Deletion runs on the IO dispatcher, off the caller's thread.
    val (deleted, pending, left) = withContext(Dispatchers.IO) {
        deleteOriginals(ctx, list)
    }
    // Leftover originals take precedence; with none deleted and none left, the note is cleared.
    note.value = when {
        left > 0 -> tr(R.string.vault_some_originals_left, left)
        deleted > 0 -> tr(R.string.vault_originals_deleted)
        else -> null
    }
    // Originals that could not be removed directly need the user's consent.
    if (pending.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val intent = MediaStore.createDeleteRequest(ctx.contentResolver, pending)
        val intentSender = intent.intentSender
        val intentSenderRequest = IntentSenderRequest.Builder(intentSender).build()
        mediaDelete.launch(intentSenderRequest)
    }
}
