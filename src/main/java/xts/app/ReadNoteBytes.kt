package xts.app

import android.content.Context
import android.net.Uri

// Read all bytes of the picked file; the stream is closed afterwards.
internal fun readNoteBytes(ctx: Context, uri: Uri): ByteArray =
    ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
