package wallet.app

import androidx.compose.runtime.DisposableEffectResult

// done with the screen: clear the held value
class RememberHeldDispose(private val held: Held) : DisposableEffectResult { override fun dispose() = held.set(null) }
