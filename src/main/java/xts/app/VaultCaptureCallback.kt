/*
 * Turns a CameraX still into an upright JPEG off the main thread and adds it to the vault under a
 * timestamped name. Success is reported only through onSaved, and busy is left as it is. A failed
 * capture, conversion or store writes its message to problem and clears busy. The image is closed
 * by uprightJpeg, not by the callback.
 */
package xts.app

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xts.vault.FileCrypt
import xts.vault.FileVault
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Turns a captured still into an upright JPEG and stores it in the vault.
 * Failures are shown through [problem] and clear [busy].
 */
class VaultCaptureCallback(
    private val scope: CoroutineScope,
    private val onSaved: () -> Unit,
    private val vault: FileVault,
    private val problem: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : ImageCapture.OnImageCapturedCallback() {
  override fun onCaptureSuccess(image: ImageProxy) {
    scope.launch {
      try {
        // Decoding and compressing run on Default, and use closes the image even when conversion
        // throws.
        val bytes = withContext(Dispatchers.Default) { image.uprightJpeg() }
        // The name has second resolution, so two captures in the same second produce the same
        // name.
        val name = "Photo ${SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.ROOT).format(Date())}.jpg"
        withContext(Dispatchers.IO) {
          vault.add(name, "image/jpeg", FileCrypt.arraySource(bytes))
        }
        onSaved()
      } catch (ex: Exception) {
        problem.value = ex.message
        busy.value = false
      }
    }
  }

  override fun onError(exception: ImageCaptureException) {
    problem.value = exception.message
    busy.value = false
  }
}

/** The still as JPEG bytes, turned upright by its rotation; closes the image. */
internal fun ImageProxy.uprightJpeg(): ByteArray = use { image ->
  val turn = image.imageInfo.rotationDegrees
  // An unrotated JPEG is copied straight from its single plane, which skips a decode and
  // re-encode.
  if (image.format == ImageFormat.JPEG && turn == 0) {
    val buf = image.planes[0].buffer
    return@use ByteArray(buf.remaining()).also { buf.get(it) }
  }
  val bmp = image.toBitmap()
  // A rotation of 90 or 270 swaps width and height in the new bitmap.
  val upright = if (turn == 0) bmp
  else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(turn.toFloat()) }, true)
  ByteArrayOutputStream().also { upright.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
}
