/*
 * Collects recovery secrets in three forms: rows of six digits checked one by one through
 * SecretNumbers, one seed string with whitespace removed, and numbered recovery words matched
 * against the Bip39 list. Each entry composable keeps what has been typed in remembered Compose
 * state. It passes the values to its onDone callback only from the Primary button (or the field's
 * done action), once every requested position is filled and, for digit rows, valid. The row and
 * word forms work the same way: one selected position takes input, and finishing it moves the
 * selection to a position that is still unfilled.
 */
package wallet.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xts.keys.Bip39
import xts.keys.SecretNumbers

@Composable
fun RowsEntry(
    positions: List<Int>,
    doneLabel: String,
    onDone: (Map<Int, String>) -> Unit,
) {
    // Keyed by row index; a missing key means the row was never touched, otherwise a row holds
    // zero to six digits.
    val entries = remember { mutableStateMapOf<Int, String>() }
    // positions must not be empty, since first() throws on an empty list.
    var selected by remember { mutableIntStateOf(positions.first()) }
    // Every row needs six digits and no problem; this alone enables the done button.
    val complete = positions.all { entries[it]?.length == 6 && rowProblem(entries, it) == null }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        positions.forEach { rowIndex ->
            val value = entries[rowIndex].orEmpty()
            val problem = rowProblem(entries, rowIndex)
            val ok = value.length == 6 && problem == null
            val background = if (rowIndex == selected) raised else panel
            // A problem outranks selection, so a selected invalid row still gets the red border.
            val border = when {
                problem != null -> bad
                rowIndex == selected -> accent
                else -> Color.Transparent
            }
            Row(
                Modifier.fillMaxWidth()
                    .background(background, RoundedCornerShape(12.dp))
                    .border(2.dp, border, RoundedCornerShape(12.dp))
                    .clickable { selected = rowIndex }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row letter comes from the index: 0 shows A, 2 shows C.
                Text(
                    "${'A' + rowIndex}",
                    Modifier.width(32.dp),
                    color = muted,
                    fontSize = 18.sp,
                    fontFamily = mono,
                )
                // Pads to six with dots and splits into two groups of three, e.g. "1234" shows
                // "123 4··".
                Text(
                    value.padEnd(6, '·').take(3) + " " + value.padEnd(6, '·').drop(3),
                    Modifier.weight(1f),
                    color = textC,
                    fontSize = 20.sp,
                    fontFamily = mono,
                )
                Text(
                    when { ok -> "✓"; problem != null -> "✗"; else -> "" },
                    color = if (ok) good else bad,
                    fontSize = 18.sp,
                )
            }
        }
        // Only the first row in positions order that has a problem gets a message. When no row has
        // one, index -1 has no entry, rowProblem returns null and nothing is shown.
        rowProblem(entries, positions.firstOrNull { rowProblem(entries, it) != null } ?: -1)
            ?.let { Problem(it) }
        Keypad(
            onDigit = { digit ->
                val current = entries[selected].orEmpty()
                if (current.length < 6) {
                    // Digits are appended only while the row is short of six, so presses on a full
                    // row are ignored.
                    entries[selected] = current + digit
                    // Advance to the next unfinished row once this one is complete and valid.
                    if (current.length == 5 && rowProblem(entries, selected) == null) {
                        // Picks the first row in positions order that is still short of six
                        // digits, which may come before the current one. If every row is full, the
                        // selection stays. A finished row that fails the check also keeps the
                        // selection, so it can be corrected.
                        positions.firstOrNull { (entries[it]?.length ?: 0) < 6 }?.let {
                            selected = it
                        }
                    }
                }
            },
            onBackspace = { entries[selected] = entries[selected].orEmpty().dropLast(1) },
        )
        Primary(doneLabel, complete) {
            // Runs only when complete, which requires a six-digit entry at every position, so the
            // !! always finds a value.
            onDone(positions.associateWith { entries[it]!! })
        }
    }
}

/** The message for a complete row, or null when the row is incomplete or valid. */
private fun rowProblem(entries: Map<Int, String>, index: Int): String? {
    val row = entries[index] ?: return null
    if (row.length < 6) return null
    // Only rows of six digits reach checkRow, together with their index, and null means the row
    // passed. Any RowProblem other than the two named ones gets the generic six-digits message.
    return when (SecretNumbers.checkRow(index, row)) {
        null -> null
        SecretNumbers.RowProblem.CHECK_DIGIT ->
            tr(R.string.secretentry_row_x_doesn_t_add_up, 'A' + index)
        SecretNumbers.RowProblem.OUT_OF_RANGE ->
            tr(R.string.secretentry_row_x_isn_t_a_valid, 'A' + index)
        else -> tr(R.string.secretentry_row_x_6_digits, 'A' + index)
    }
}

// --- Text entry ------------------------------------------------------------

@Composable
fun SeedEntry(doneLabel: String, onDone: (String) -> Unit) {
    // All whitespace is removed on every change, so pasted text with spaces or line breaks becomes
    // one string.
    var seed by remember { mutableStateOf("") }
    WordField(
        value = seed,
        onValueChange = { seed = it.filterNot(Char::isWhitespace) },
        placeholder = "s…",
        onDone = { if (seed.length >= 25) onDone(seed) },
    )
    // Both this button and the field's done action require at least 25 characters; nothing else is
    // checked here.
    Primary(doneLabel, enabled = seed.length >= 25) { onDone(seed) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WordsEntry(
    positions: List<Int>,
    doneLabel: String,
    onDone: (Map<Int, String>) -> Unit,
) {
    val entries = remember { mutableStateMapOf<Int, String>() }
    var selected by remember { mutableIntStateOf(positions.first()) }
    var word by remember { mutableStateOf("") }

    // Stores the value at the selected position and clears the input. It then selects the first
    // unfilled position, or, once all are filled, the next larger position; at the last position
    // the selection stays.
    fun accept(value: String) {
        entries[selected] = value
        word = ""
        positions.firstOrNull { it !in entries }?.let { selected = it }
            ?: positions.firstOrNull { it > selected }?.let { selected = it }
    }

    // This trimmed, lowercased text drives both the suggestions and the not-a-word message.
    val typed = word.trim().lowercase()
    val suggestions = Bip39.suggest(typed)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            positions.forEach { position ->
                val done = entries[position]
                // Labels count from one: position 0 shows "1. ____" until a word is stored.
                val label = "${position + 1}. " + (done ?: "____")
                Text(
                    label,
                    Modifier
                        .background(
                            if (position == selected) raised else panel,
                            RoundedCornerShape(10.dp),
                        )
                        .border(
                            2.dp,
                            if (position == selected) accent else Color.Transparent,
                            RoundedCornerShape(10.dp),
                        )
                        .clickable { selected = position; word = "" }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = if (done == null) muted else textC,
                    fontSize = 15.sp,
                    fontFamily = mono,
                )
            }
        }
        // Also counts from one, matching the chip labels.
        Body(tr(R.string.secretentry_word_x, selected + 1), textC)
        // When the text is neither a list word nor a prefix with exactly one suggestion, the done
        // action does nothing and the text stays.
        WordField(
            value = word,
            onValueChange = { word = it },
            onDone = {
                // Accept an exact word, or the only suggestion for a typed prefix.
                val current = word.trim().lowercase()
                val exact = current.takeIf { Bip39.isWord(it) }
                    ?: Bip39.suggest(current).singleOrNull()
                exact?.let(::accept)
            },
        )

        // The error shows only when something is typed and no list word starts with it.
        if (typed.isNotEmpty() && suggestions.isEmpty()) {
            Problem(tr(R.string.secretentry_x_isn_t_a_recovery_word, typed))
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a suggestion stores it directly through accept, which then moves the
            // selection on.
            suggestions.forEach { suggestion ->
                Text(
                    suggestion,
                    Modifier
                        .background(accent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                        .clickable { accept(suggestion) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = textC,
                    fontSize = 16.sp,
                )
            }
        }

        // Enabled only once every position has a word, so the !! in the callback always finds a
        // value.
        Primary(doneLabel, enabled = positions.all { it in entries }) {
            onDone(positions.associateWith { entries[it]!! })
        }
    }
}
