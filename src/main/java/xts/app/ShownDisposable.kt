/*
 * Compose disposable-effect result that sets the shown parts to null when it is disposed.
 */
package xts.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the shown parts when disposed. */
internal class ShownDisposable(
    private val shown: MutableState<List<String>?>,
) : DisposableEffectResult {
    override fun dispose() {
        shown.value = null
    }
}
