package xts.app

import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Closes the PDF renderer held in the state on dispose; close failures are ignored.
 */
class RendererDisposable(private val rendererDelegate: MutableState<PdfRenderer?>) : DisposableEffectResult {
    override fun dispose() {
        // Null means none was opened; errors such as closing twice stay inside dispose.
        try { rendererDelegate.value?.close() } catch (e: Exception) {}
    }
}
