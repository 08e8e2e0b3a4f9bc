package wallet.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// done with the screen: clear both typed password fields
class CreateScreenDispose(private val p1: MutableState<String>, private val p2: MutableState<String>) : DisposableEffectResult {
    /**
     * Runs when the screen leaves composition, so typed passwords do not stay in state.
     */
    override fun dispose() { p1.value = ""; p2.value = "" }
}
