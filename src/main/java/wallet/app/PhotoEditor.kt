/*
 * A picture editor that records each edit as a Mark in picture-pixel coordinates. Whenever the
 * number of marks changes, it redraws the whole list onto a fresh copy of the original. Touch
 * positions are converted from screen to picture pixels by the ratio of picture width to displayed
 * width, and the live stroke or crop box is drawn back in screen pixels by dividing by that ratio.
 * A crop mark replaces the working bitmap partway through rendering, so any later mark is in the
 * cropped picture's coordinates. Words for a text mark are gathered in a dialog, and Finish passes
 * on the current render.
 */
package wallet.app

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Private to this file, so it does not clash with the same-named Cancel in MessagesKt.
 */
@Composable
private fun RowScope.composeCancelButton() {
    Text(tr(R.string.label_cancel), color = muted)
}

@Composable
private fun RowScope.composeAddButton() {
    Text(tr(R.string.label_add), color = link)
}

@Composable
private fun composeAddTextLabel() {
    Text(tr(R.string.photoeditor_add_text), color = textC)
}

@Composable
private fun composeWordsLabel() {
    Text(tr(R.string.label_words), color = muted)
}

/**
 * One edit, in the picture's pixels as they were when it was made: a stroke of [tool] through
 * [points], the [words] written at the first point, or a crop to the box between the two points.
 */
private class Mark(val tool: Tool, val points: List<Offset>, val words: String = "")

/**
 * The photo editor: pen, highlight, blur and text over [picture], crop, and undo. Finish hands the
 * edited picture to [onFinish]; Cancel leaves the original as it was.
 */
@Composable
fun PhotoEditor(picture: Bitmap, onFinish: (Bitmap) -> Unit, onCancel: () -> Unit) {
    var tool by remember { mutableStateOf(Tool.PEN) }
    val marks = remember { mutableStateListOf<Mark>() }
    // Every change to the marks draws them again over the original, so undo only drops the last.
    val edited = remember(marks.size) { render(picture, marks) }
    /**
     * Points of the stroke in progress, in picture pixels. They are drawn live and become a Mark
     * when the drag ends.
     */
    val drag = remember { mutableStateListOf<Offset>() }
    /**
     * First and latest point of the crop drag. It stays after the drag until the crop is applied
     * or the tool changes.
     */
    var cropBox by remember { mutableStateOf<List<Offset>?>(null) }
    /**
     * Picture-pixel point of the last text tap. While it is non-null, the text dialog is open.
     */
    var textAt by remember { mutableStateOf<Offset?>(null) }
    var words by remember { mutableStateOf("") }
    var shownWidth by remember { mutableStateOf(0) }
    // Picture pixels per pixel on screen.
    val scale = if (shownWidth > 0) edited.width.toFloat() / shownWidth else 1f
    Page(tr(R.string.messages_edit_picture), onCancel) {
        // Switching tools discards a crop box that was never applied.
        Segmented(Tool.entries.map { it.label }, tool.ordinal) { tool = Tool.entries[it]; cropBox = null }
        Body(tr(when (tool) {
            Tool.PEN -> R.string.photoeditor_draw_with_your_finger
            Tool.HIGHLIGHT -> R.string.photoeditor_paint_over_what_to_point_out
            Tool.BLUR -> R.string.photoeditor_paint_over_what_should_be_hidden
            Tool.TEXT -> R.string.photoeditor_tap_where_the_words_go
            Tool.CROP -> if (cropBox == null) R.string.photoeditor_drag_across_the_part_to_keep
                else R.string.photoeditor_drag_again_to_change_it_or
        }))
        Image(
            edited.asImageBitmap(), tr(R.string.messages_edit_picture),
            Modifier.fillMaxWidth().aspectRatio(edited.width.toFloat() / edited.height)
                .onSizeChanged { shownWidth = it.width }
                .pointerInput(tool, scale) {
                    if (tool == Tool.TEXT) detectTapGestures { textAt = it * scale }
                    else detectDragGestures(
                        onDragStart = { drag.clear(); drag += it * scale },
                        onDrag = { change, _ ->
                            drag += change.position * scale
                            if (tool == Tool.CROP) cropBox = listOf(drag.first(), drag.last())
                        },
                        onDragEnd = { if (tool != Tool.CROP) marks += Mark(tool, drag.toList()); drag.clear() },
                    )
                }
                .drawWithContent {
                    drawContent()
                    val box = cropBox
                    if (tool == Tool.CROP && box != null) {
                        val (a, z) = box
                        drawRect(
                            Color.White, Offset(minOf(a.x, z.x), minOf(a.y, z.y)) / scale,
                            Size(abs(z.x - a.x), abs(z.y - a.y)) / scale, style = Stroke(2f),
                        )
                    } else for (i in 1 until drag.size) drawLine(Color.White, drag[i - 1] / scale, drag[i] / scale, 4f)
                },
            contentScale = ContentScale.FillBounds,
        )
        cropBox?.let { box ->
            if (tool == Tool.CROP) Primary(tr(R.string.photoeditor_apply_crop)) { marks += Mark(Tool.CROP, box); cropBox = null }
        }
        // The enabled guard keeps removeAt from being called on an empty list, where lastIndex is
        // -1.
        Secondary(tr(R.string.label_undo), enabled = marks.isNotEmpty()) { marks.removeAt(marks.lastIndex) }
        ButtonPair(tr(R.string.label_finish), tr(R.string.label_cancel), { onFinish(edited) }, onCancel)
    }
    textAt?.let { at ->
        AlertDialog(
            onDismissRequest = { textAt = null },
            containerColor = panel,
            title = { composeAddTextLabel() },
            text = { OutlinedTextField(words, { words = it }, label = { composeWordsLabel() }, singleLine = true) },
            confirmButton = {
                androidx.compose.material3.TextButton({
                    // The words are cleared after adding, so the next text dialog opens empty.
                    marks += Mark(Tool.TEXT, listOf(at), words); words = ""; textAt = null
                }, enabled = words.isNotBlank()) { composeAddButton() }
            },
            dismissButton = { androidx.compose.material3.TextButton({ textAt = null }) { composeCancelButton() } },
        )
    }
}

/** A copy of [picture] with [marks] drawn on it in order. Line widths follow the picture's size. */
private fun render(picture: Bitmap, marks: List<Mark>): Bitmap {
    // A mutable ARGB_8888 copy is needed for Canvas to draw on, and it leaves the caller's picture
    // untouched.
    var b = picture.copy(Bitmap.Config.ARGB_8888, true)
    for (m in marks) {
        // One percent of the longer side, recomputed for each mark because an earlier crop shrinks
        // b. For 4000×3000 it is 40: pen 40 px, highlight 200, blur 320, text size 240.
        val unit = maxOf(b.width, b.height) / 100f
        if (m.tool == Tool.CROP) {
            val (a, z) = m.points
            // The box is clamped inside the bitmap, with width and height at least 1. On
            // 4000×3000, points (-50,20) and (5000,100) give left 0, top 20, width 4000, height
            // 80.
            val left = minOf(a.x, z.x).roundToInt().coerceIn(0, b.width - 1)
            val top = minOf(a.y, z.y).roundToInt().coerceIn(0, b.height - 1)
            val width = (maxOf(a.x, z.x).roundToInt() - left).coerceIn(1, b.width - left)
            val height = (maxOf(a.y, z.y).roundToInt() - top).coerceIn(1, b.height - top)
            // The sub-bitmap from createBitmap is copied as mutable so that later marks can draw
            // on it.
            b = Bitmap.createBitmap(b, left, top, width, height).copy(Bitmap.Config.ARGB_8888, true)
            continue
        }
        val canvas = Canvas(b)
        if (m.tool == Tool.TEXT) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE; textSize = unit * 6
                setShadowLayer(unit / 2, 0f, 0f, android.graphics.Color.BLACK)
            }
            // The tap point is the text baseline's left end, so the words sit above and to the
            // right of it.
            canvas.drawText(m.words, m.points[0].x, m.points[0].y, paint)
            continue
        }
        val path = Path().apply {
            moveTo(m.points[0].x, m.points[0].y)
            m.points.forEach { lineTo(it.x, it.y) }
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            when (m.tool) {
                Tool.PEN -> { color = android.graphics.Color.RED; strokeWidth = unit }
                Tool.HIGHLIGHT -> { color = 0x66FFEB3B; strokeWidth = unit * 5 }
                // Blur paints with a coarse mosaic of the picture itself.
                else -> { strokeWidth = unit * 8; shader = BitmapShader(mosaic(b), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
            }
        }
        canvas.drawPath(path, paint)
    }
    return b
}

/** [b] shrunk to a twenty-fourth and blown up again without smoothing. */
private fun mosaic(b: Bitmap): Bitmap =
    Bitmap.createScaledBitmap(
        Bitmap.createScaledBitmap(b, maxOf(1, b.width / 24), maxOf(1, b.height / 24), true),
        b.width, b.height, false,
    )
