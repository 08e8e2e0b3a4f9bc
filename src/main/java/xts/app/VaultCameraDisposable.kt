package xts.app

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Runs when the camera effect is disposed and hands the stored camera
 * provider, if one is set, its dispose call.
 */
class VaultCameraDisposable(private val provider: MutableState<ProcessCameraProvider?>) : DisposableEffectResult {
  /** Set once disposed, so a provider that arrives later binds no camera. */
  var disposed = false
    private set

  override fun dispose() {
    disposed = true
    // Does nothing while no provider has been stored; the state keeps its value.
    provider.value?.unbindAll()
  }
}
