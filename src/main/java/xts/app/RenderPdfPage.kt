package xts.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer

/**
 * Renders one PDF page onto a white bitmap of the given width, keeping the
 * page's aspect ratio. Access to the renderer is synchronized.
 */
fun renderPdfPage(renderer: PdfRenderer, index: Int, width: Int): Bitmap =
    synchronized(renderer) {
        renderer.openPage(index).use { page ->
            val height = maxOf(1, (width.toFloat() * page.getHeight() / page.getWidth()).toInt())
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Page content draws over existing pixels, so this gives an opaque background.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        }
    }
