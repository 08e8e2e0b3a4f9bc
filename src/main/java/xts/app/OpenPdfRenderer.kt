package xts.app

import android.content.Context
import android.graphics.pdf.PdfRenderer
import xts.vault.FileVault

/**
 * The renderer owns the descriptor and closes it when closed.
 */
fun openPdfRenderer(ctx: Context, vault: FileVault, e: FileVault.Entry): PdfRenderer =
    PdfRenderer(pdfDescriptor(ctx, vault, e))
