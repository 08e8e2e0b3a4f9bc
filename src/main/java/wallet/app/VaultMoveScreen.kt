/*
 * Runs the vault move flow as a state machine: `step` picks which branch is drawn, and every flow
 * ends by setting it back to `MoveStep.Menu`. A Wi-Fi send runs `VaultMove.serve` inside a
 * `LaunchedEffect` and feeds the code and progress back through `step`, while a Wi-Fi receive
 * calls `VaultMove.fetch` with a typed or scanned code. A file send packs a file on the IO
 * dispatcher and shares it, and a file receive reads the salt from the picked document first and
 * then decrypts with the typed code. The `busy`, `problem`, `note` and `code` states are shared by
 * all branches.
 */
package wallet.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xts.vault.FileVault
import xts.vault.VaultTransfer

/* Moving vault files to another device: by Wi-Fi (code and QR shown here, typed or scanned there)
   or as an encrypted .xtsvault file protected by a 12-character code. No ids picked sends all files. */
@Composable
internal fun VaultMoveScreen(vault: FileVault, picked: List<String>, onChanged: () -> Unit, onBack: () -> Unit) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Each non-menu step leaves the composition when it is replaced by Menu, and that cancels any
  // effect started inside its branch.
  var step by remember { mutableStateOf<MoveStep>(MoveStep.Menu) }
  // While this is non-null, a spinner shows and both Receive buttons are disabled, so a second
  // fetch or read can't start on top of a running one.
  var busy by remember { mutableStateOf<String?>(null) }
  var problem by remember { mutableStateOf<String?>(null) }
  var note by remember { mutableStateOf<String?>(null) }
  var code by remember { mutableStateOf("") }
  var scanning by remember { mutableStateOf(false) }
  // Read again after each send or receive (which set note), so "all" takes in received files.
  val ids = remember(picked, note) { picked.ifEmpty { vault.entries().map { it.id } } }
  // A null uri means the picker was dismissed. A null salt from `peekFile` means the document is
  // not a transfer file. The code is cleared so that an earlier typed code is not reused.
  val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    if (uri != null) {
      val salt = VaultMove.peekFile(ctx, uri)
      if (salt == null) problem = tr(R.string.vaultmove_not_a_transfer_file) else { code = ""; step = MoveStep.FileReceive(uri, salt) }
    }
  }
  // Clears the spinner before it shows the error, and uses the exception's class name when there
  // is no message.
  val failed = { e: Exception -> busy = null; problem = tr(R.string.vaultmove_failed_x, e.message ?: e::class.simpleName) }
  // On Menu, back leaves the screen. On any other step it returns to Menu, which drops that step's
  // branch and so cancels a running send effect.
  Page(tr(R.string.vaultmove_title), { if (step == MoveStep.Menu) onBack() else { busy = null; step = MoveStep.Menu } }) {
    busy?.let { Busy(it) }
    Problem(problem)
    note?.let { Notice(it, Tone.GOOD) }
    when (val s = step) {
      MoveStep.Menu -> {
        Body(tr(R.string.vault_about_moving))
        SectionTitle(tr(if (picked.isEmpty()) R.string.vaultmove_send else R.string.vaultmove_send_selected))
        Body(if (picked.isEmpty()) trp(R.plurals.p_vaultmove_all, ids.size, ids.size) else trp(R.plurals.p_vaultmove_selected, ids.size, ids.size), textC)
        // Every menu action clears `problem` and `note` first, so an old result is not shown
        // beside a new flow.
        Primary(tr(R.string.vaultmove_by_wifi), ids.isNotEmpty()) { problem = null; note = null; step = MoveStep.WifiSend(null, null) }
        Secondary(tr(R.string.vaultmove_as_file), enabled = ids.isNotEmpty()) {
          // A fresh code is made each time the file flow is entered, and it keys the packing
          // effect below.
          problem = null; note = null; step = MoveStep.FileSend(VaultTransfer.newCode(), null, null)
        }
        Secondary(tr(R.string.vaultmove_receive)) { problem = null; note = null; code = ""; step = MoveStep.WifiReceive }
        Secondary(tr(R.string.vaultmove_open_file)) { problem = null; note = null; pickFile.launch(arrayOf("*/*")) }
      }
      is MoveStep.WifiSend -> {
        // Keyed on Unit, this effect runs once while the WifiSend branch stays composed. Replacing
        // `step` with a new WifiSend that holds a code or progress does not restart it.
        LaunchedEffect(Unit) {
          // Holds the code locally, because `s` is captured when the effect starts and still has a
          // null code.
          var shown: String? = null
          try {
            VaultMove.serve(vault, ids, { c -> shown = c; step = MoveStep.WifiSend(c, null) }, onProgress = { d, t ->
              step = MoveStep.WifiSend(shown, tr(R.string.vaultmove_sending_x_of_x, d, t))
            })
            note = trp(R.plurals.p_vaultmove_sent, ids.size, ids.size)
          } catch (e: CancellationException) { throw e }
          catch (e: SocketTimeoutException) { problem = tr(R.string.vaultmove_nobody_came) }
          catch (e: Exception) { failed(e) }
          step = MoveStep.Menu
        }
        val c = s.code
        if (c == null) Busy(tr(R.string.vaultmove_preparing)) else {
          Body(tr(R.string.vaultmove_scan_this), textC)
          Image(remember(c) { qrBitmap(c) }, c, Modifier.fillMaxWidth())
          Body(tr(R.string.vaultmove_qr_is_the_key))
          Body(tr(R.string.vaultmove_code_is))
          SelectionContainer { Text(c, color = textC, fontFamily = mono, fontSize = 13.sp) }
          Busy(s.progress ?: tr(R.string.vaultmove_waiting))
        }
      }
      MoveStep.WifiReceive -> {
        Body(tr(R.string.vaultmove_receive_note))
        if (scanning) {
          Body(tr(R.string.vaultmove_scan_note))
          QrScanner { code = it; scanning = false }
        } else Secondary(tr(R.string.vaultmove_scan_old_phone)) { scanning = true }
        PlainField(tr(R.string.vaultmove_type_code), code, monospace = true) { code = it }
        Primary(tr(R.string.vaultmove_receive), busy == null && code.isNotBlank()) {
          problem = null
          // The code's shape is checked before any network work starts.
          if (!VaultMove.looksLike(code)) { problem = tr(R.string.vaultmove_not_a_vault_code); return@Primary }
          busy = tr(R.string.vaultmove_receiving)
          scope.launch {
            try {
              val n = VaultMove.fetch(vault, code) { busy = "${tr(R.string.vaultmove_receiving)} $it" }
              busy = null; note = trp(R.plurals.p_vaultmove_received, n, n); onChanged(); step = MoveStep.Menu
            } catch (e: VaultTransfer.Damaged) { busy = null; problem = tr(R.string.vaultmove_wrong_code) }
            catch (e: Exception) { failed(e) }
          }
        }
      }
      is MoveStep.FileSend -> {
        // Progress updates copy `s` with the same code, so the key stays the same and packing is
        // not restarted. The file check skips the work once a file has been written.
        LaunchedEffect(s.code) {
          if (s.file != null) return@LaunchedEffect
          try {
            val f = withContext(Dispatchers.IO) {
              VaultMove.writeFile(ctx, vault, ids, s.code) { d, t ->
                if ((step as? MoveStep.FileSend)?.code == s.code) step = s.copy(progress = tr(R.string.vaultmove_packing_x_of_x, d, t))
              }
            }
            // Stores the file before sharing, so the Share button can offer it again after the
            // share sheet closes.
            step = MoveStep.FileSend(s.code, f, null)
            shareMoveFile(ctx, f)
          } catch (e: CancellationException) { throw e }
          catch (e: Exception) { failed(e); step = MoveStep.Menu }
        }
        Body(tr(R.string.vaultmove_code_note))
        SelectionContainer { Text(s.code, color = textC, fontFamily = mono, fontSize = 22.sp) }
        Body(tr(R.string.vaultmove_file_note))
        val f = s.file
        if (f == null) Busy(s.progress ?: tr(R.string.vaultmove_preparing))
        else Secondary(tr(R.string.label_share)) { shareMoveFile(ctx, f) }
      }
      is MoveStep.FileReceive -> {
        PlainField(tr(R.string.vaultmove_code), code, monospace = true) { code = it }
        Primary(tr(R.string.vaultmove_receive), busy == null && code.isNotBlank()) {
          problem = null
          busy = tr(R.string.vaultmove_checking_code)
          scope.launch {
            try {
              // Decrypts with the salt read when the file was picked and the code typed now.
              val n = withContext(Dispatchers.IO) { VaultMove.readFile(ctx, vault, s.uri, s.salt, code) { busy = "${tr(R.string.vaultmove_receiving)} $it" } }
              busy = null; note = trp(R.plurals.p_vaultmove_received, n, n); onChanged(); step = MoveStep.Menu
            } catch (e: VaultTransfer.Damaged) { busy = null; problem = tr(R.string.vaultmove_wrong_code) }
            catch (e: Exception) { failed(e) }
          }
        }
      }
    }
  }
}

/* Hands the written transfer file to the system share sheet. */
private fun shareMoveFile(ctx: Context, f: File) {
  // The file must lie under a path configured for the `.updates` provider authority, or
  // `getUriForFile` throws.
  val send = Intent(Intent.ACTION_SEND).setType("application/octet-stream")
    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", f))
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  // The read grant flag is what lets the chosen app open the content URI.
  ctx.startActivity(Intent.createChooser(send, tr(R.string.vault_share_target)))
}
