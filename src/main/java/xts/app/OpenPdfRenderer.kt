package xts.app

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import xts.vault.FileVault

/**
 * The renderer owns the descriptor and closes it when closed.
 */
fun openPdfRenderer(ctx: Context, vault: FileVault, e: FileVault.Entry): PdfRenderer =
    pdfDescriptor(ctx, vault, e).let { pfd ->
        try {
            PdfRenderer(pfd)
        } catch (t: Throwable) {
            runCatching { pfd.close() }
            throw t
        }
    }

/**
 * Decrypts [e] into a cache file and opens it for reading. The file is unlinked at once, so the
 * plain copy lives only as long as the descriptor.
 */
internal fun pdfDescriptor(ctx: Context, vault: FileVault, e: FileVault.Entry): ParcelFileDescriptor {
    val f = File.createTempFile("pdf", null, ctx.cacheDir)
    try {
        f.outputStream().buffered(1 shl 20).use { out -> vault.open(e.id, { out.write(it) }) }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    } finally {
        f.delete()
    }
}
