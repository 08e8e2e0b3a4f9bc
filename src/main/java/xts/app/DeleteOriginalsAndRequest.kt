package xts.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import wallet.app.*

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

/**
 * Deletes the picked originals. Returns how many went, the media items that need the user's
 * consent before they can go, and how many are left.
 */
internal fun deleteOriginals(ctx: Context, uris: List<Uri>): Triple<Int, List<Uri>, Int> {
    var deleted = 0
    var left = 0
    val pending = mutableListOf<Uri>()
    for (uri in uris) {
        try {
            val gone = if (DocumentsContract.isDocumentUri(ctx, uri)) DocumentsContract.deleteDocument(ctx.contentResolver, uri)
            else ctx.contentResolver.delete(uri, null, null) > 0
            if (gone) deleted++ else left++
        } catch (e: SecurityException) {
            // Media owned by another app can only go with the user's consent, from Android 11 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uri.authority == MediaStore.AUTHORITY) pending += uri else left++
        } catch (e: Exception) {
            left++
        }
    }
    return Triple(deleted, pending, left)
}
