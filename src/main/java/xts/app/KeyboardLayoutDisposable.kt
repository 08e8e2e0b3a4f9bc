package xts.app

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

/** Removes the keyboard observer when the composable leaves the tree. */
class KeyboardLayoutDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Only this exact listener instance is removed. Any other instance leaves the added
        // observer attached.
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
