package xts.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import xts.msg.HistoryTransfer
import xts.msg.KeyTransfer
import xts.vault.Vault
import wallet.app.*

// One attempt to take in the given text: a Wi-Fi move, message keys or
// history. The outcome is added to the notes.
internal suspend fun moveInAttempt(
    cb: String,
    w: Vault.Wallet,
    busy: MutableState<String?>,
    keysIn: MutableState<Boolean>,
    total: MutableState<Int>,
    codes: MutableState<Set<Int>>,
    added: MutableState<Int>,
    notes: MutableState<List<Pair<Boolean, String>>>,
    attempt: MutableState<Int>,
) {
    val note = try {
        when {
            // The first matching kind wins, so text that looks like several kinds is treated as a
            // Wi-Fi move.
            WifiMove.looksLike(cb) -> {
                busy.value = "Connecting\u2026"
                val bytes = WifiMove.fetch(cb) { read, size ->
                    busy.value = tr(R.string.messages_receiving_x, read * 100 / size)
                }
                busy.value = tr(R.string.messages_taking_it_in)
                val brought = Messaging.applyBundle(w, bytes)
                val b = moveInSummary(brought)
                keysIn.value = true
                true to b
            }
            KeyTransfer.looksLike(cb) -> {
                val keysAdded = Messaging.importKeys(w, cb)
                keysIn.value = true
                val k = if (keysAdded > 0)
                    tr(R.string.messages_keys_brought_over_x_messages_sent, keysAdded)
                else tr(R.string.messages_those_keys_were_already_here)
                true to k
            }
            HistoryTransfer.looksLike(cb) -> {
                val h = Messaging.importHistory(w, cb)
                total.value = h.second
                // Codes merge as a set, so repeats add nothing, but added still grows by h.third.
                codes.value = codes.value + h.first
                added.value = added.value + h.third
                true to trp(R.plurals.p_codes_added, h.third, h.first, h.second, h.third)
            }
            else -> false to tr(R.string.messages_that_isn_t_a_code_from)
        }
    } catch (e: KeyTransfer.WrongWallet) {
        // Caught before Exception so a wrong wallet gets its own note.
        false to tr(R.string.messages_that_is_for_a_different_wallet)
    } catch (e: Exception) {
        false to (e.message ?: tr(R.string.messages_that_didn_t_work))
    }
    // A new note takes the place of earlier warnings, so a damaged code's note goes once a good one is in.
    notes.value = notes.value.filter { it.first } + note
    // Every outcome yields a note, so busy is always cleared here.
    busy.value = null
    // Pause before the next attempt.
    delay(1200)
    attempt.value = attempt.value + 1
}

/** What a moved-in bundle brought over, as one line. */
internal fun moveInSummary(b: Messaging.Brought): String =
    tr(R.string.messages_brought_over_x, listOf(
        trp(R.plurals.p_keys, b.keys, b.keys),
        trp(R.plurals.p_messages, b.messages, b.messages),
        trp(R.plurals.p_files, b.files, b.files),
        trp(R.plurals.p_groups, b.groups, b.groups),
    ).joinToString(", "))
