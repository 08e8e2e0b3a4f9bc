/*
 * Turns a picture file into a small set of JPEG size options, each within a byte budget. `load`
 * decodes the file, rotates it by its EXIF orientation and caps its long edge at 1600 pixels. `of`
 * then passes that bitmap through `shrink` once per entry in SIZES. Each result is decoded back so
 * every option carries its real pixel size and a preview. The working bitmap is kept as `source`.
 */
package wallet.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * `chosen` indexes `options`, which follow SIZES order, so the default of 1 picks the medium
 * entry.
 */
data class PhotoChoice(
    val name: String,
    val options: List<Option>,
    val chosen: Int = 1,
    /**
     * The upright, working-size picture the options were encoded from. Null when the choice
     * was built without keeping it.
     */
    val source: Bitmap? = null,
) {
    /** One offered size: its label, the encoded JPEG bytes, its pixel size and a preview of it. */
    class Option(
        val label: String,
        val bytes: ByteArray,
        val width: Int,
        val height: Int,
        val preview: ImageBitmap,
    )

    companion object {
        // Label, longest side in pixels, byte budget.
        private val SIZES: List<Triple<String, Int, Int>> = listOf(
            Triple(tr(R.string.label_small), 640, 12000),
            Triple(tr(R.string.label_medium), 1024, 24000),
            Triple(tr(R.string.label_large), 1600, 60000),
        )

        /** Reads the picture from a file ([load]) and offers it at every size. */
        fun of(f: File, name: String): PhotoChoice = of(load(f), name)

        /**
         * Re-encodes the picture at every offered size, so the file that goes up is the one
         * shown for the chosen size. The picture itself is kept as [PhotoChoice.source].
         */
        fun of(picture: Bitmap, name: String): PhotoChoice =
            PhotoChoice(
                name,
                SIZES.map { (label, maxSize, maxBytes) ->
                    val bytes = shrink(picture, maxSize, maxBytes)
                    // The size is read from the encoded bytes rather than computed, because
                    // `shrink` may have cut the long edge below the entry's limit.
                    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    PhotoChoice.Option(
                        label,
                        bytes,
                        decoded.width,
                        decoded.height,
                        decoded.asImageBitmap(),
                    )
                },
                source = picture,
            )

        /**
         * Encodes the picture as a JPEG of at most [maxBytes] bytes.
         *
         * The long edge is first brought down to [maxSize], then the JPEG quality is stepped
         * down from 85 to 40. If nothing fits, the long edge is cut to four fifths and the
         * attempt is repeated; once [maxSize] is at or below 240 the picture is refused.
         */
        private tailrec fun shrink(bitmap: Bitmap, maxSize: Int, maxBytes: Int): ByteArray {
            // For example, a 1600x1200 picture with maxSize 640 gives factor 640/1600 = 0.4, so it
            // becomes 640x480. A picture already within maxSize keeps factor 1 and is not copied.
            val factor = minOf(1.0f, maxSize.toFloat() / maxOf(bitmap.width, bitmap.height))
            val scaled =
                if (factor < 1.0f) {
                    // The floor of 1 keeps a very thin picture from scaling to zero width or
                    // height.
                    val width = (bitmap.width * factor).toInt().coerceAtLeast(1)
                    val height = (bitmap.height * factor).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(bitmap, width, height, true)
                } else bitmap
            for (quality in listOf(85, 75, 65, 50, 40)) {
                val buffer = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, buffer)
                // The first quality that fits is returned, so the result has the highest quality
                // in the list that meets the budget.
                if (buffer.size() <= maxBytes) return buffer.toByteArray()
            }
            if (maxSize <= 240) error(tr(R.string.messages_couldn_t_make_it_small_enough))
            // The next attempt rescales the original bitmap rather than `scaled`, so smoothing
            // losses do not pile up. From 640 the limits run 512, 409, 327, 261, 208. The error is
            // raised only after 208 also fails.
            return shrink(bitmap, maxSize * 4 / 5, maxBytes)
        }

        /** The picture in [f], turned upright and scaled so its long edge is at most 1600 pixels. */
        fun load(f: File): Bitmap {
            val upright = upright(f)
            // Only scale down, never up.
            val factor = 1600.0f / maxOf(upright.width, upright.height)
            // For example, a 4000x3000 file is decoded by `upright` at sample 2 as 2000x1500.
            // Factor 0.8 then brings it to 1600x1200.
            return if (factor >= 1.0f) upright
            else Bitmap.createScaledBitmap(
                upright,
                (upright.width * factor).toInt(),
                (upright.height * factor).toInt(),
                true,
            )
        }

        /**
         * Decodes the picture, subsampled while its long edge stays at or above 1600 pixels,
         * and rotates the pixels as its EXIF orientation says.
         */
        private fun upright(file: File): Bitmap {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // A bounds-only decode reports no positive width when the file cannot be read as an
            // image.
            if (bounds.outWidth <= 0) error(tr(R.string.messages_that_isn_t_a_picture_xts))
            // Largest power of two that keeps the long edge at 1600 pixels or more.
            val max = maxOf(bounds.outWidth, bounds.outHeight)
            var sample = 1
            // For a long edge of 4000, the loop checks 2000 >= 1600 and doubles sample to 2. It
            // then checks 1000 < 1600 and stops.
            while (max / (sample * 2) >= 1600) sample *= 2
            val pixels = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: error(tr(R.string.messages_couldn_t_read_the_picture))
            // Flipped and transposed orientations fall to `else` and are left unrotated.
            val degrees = try {
                when (
                    ExifInterface(file.path).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL,
                    )
                ) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } catch (e: Exception) {
                // An unreadable orientation tag is treated as upright rather than failing the
                // whole load.
                0f
            }
            if (degrees == 0f) return pixels
            val matrix = Matrix().apply { postRotate(degrees) }
            // A 90 or 270 degree rotation swaps the output's width and height.
            return Bitmap.createBitmap(pixels, 0, 0, pixels.width, pixels.height, matrix, true)
        }
    }
}
