/*
 * Runs the file vault as one Compose screen. VaultScreen switches on a VaultView state value to
 * show the list, camera, viewer, note editor or move page. Remembered message states (busy,
 * problem, note), the selection, the pending removal confirmation and the originals list are
 * shared by every page through the nested Status composable, and they are handed to helper
 * functions that set them. After each vault write, refresh re-reads the entries so the list stays
 * current. importAll streams content uris into a FileVault on the IO dispatcher, and PdfPages and
 * VaultCamera tie their renderer and camera to DisposableEffect.
 */
package wallet.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xts.app.RendererDisposable
import xts.app.VaultCameraDisposable
import xts.app.VaultCaptureCallback
import xts.app.deleteOriginalsAndRequest
import xts.app.importVaultItem
import xts.app.loadEntry
import xts.app.openEntry
import xts.app.openPdfRenderer
import xts.app.pickVaultUris
import xts.app.renderPdfPage
import xts.app.shareEntry
import xts.app.vaultText
import xts.vault.FileCrypt
import xts.vault.FileVault

/* Import everything picked/shared into the vault, streaming each file and reporting progress
   through busy. Oversize files and failures come back as messages next to the imported uris. */
internal suspend fun importAll(ctx: Context, uris: List<Uri>, vault: FileVault, busy: (String?) -> Unit): Pair<List<Uri>, List<String>> = withContext(Dispatchers.IO) {
  val cr = ctx.contentResolver
  val done = mutableListOf<Uri>()
  val errors = mutableListOf<String>()
  // Uris are handled one at a time in order, and each one ends up either in done or as exactly one
  // message in errors. A failure on one uri never stops the rest.
  uris.forEachIndexed { i, uri ->
    var name = "file"; var size = -1L
    try {
      // If query returns null, or a column is missing or null, the defaults stand.
      cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
          val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (ni >= 0) name = c.getString(ni) ?: name
          val si = c.getColumnIndex(OpenableColumns.SIZE); if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
        }
      }
      // Files the provider reports as larger than 100 MiB (104,857,600 bytes) are rejected before
      // any stream is opened. A FileCrypt.TooBig thrown during the add gives the same message.
      if (size > 100L * 1024 * 1024) { errors += tr(R.string.vault_too_big_x, name); return@forEachIndexed }
      // The MIME type comes from the resolver first, then from a guess based on the name's
      // extension, then falls back to generic binary.
      val mime = cr.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
      // The read lambda returns ins.read's count, which is -1 at end of stream. Progress uses
      // integer division: file 2 of 3 with n = 50,000 and size 200,000 shows "· 25%" after the
      // saving text.
      cr.openInputStream(uri)!!.use { ins ->
        vault.add(name, mime, { buf -> ins.read(buf) }) { n ->
          busy("${tr(R.string.vault_saving_x_of_x, i + 1, uris.size)}${if (size > 0) " · ${n * 100 / size}%" else ""}")
        }
      }
      // A uri is counted only after its add has returned without throwing.
      done += uri
    } catch (e: FileCrypt.TooBig) { errors += tr(R.string.vault_too_big_x, name) }
    catch (e: Exception) { errors += tr(R.string.vault_couldnt_save_x, name, e.message ?: e::class.simpleName) }
  }
  done to errors
}

/* The file vault tab: the list, a viewer, the text-note editor, the camera and moving files to another device. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VaultScreen(onBack: () -> Unit) {
  val ctx = LocalContext.current
  // Kept in remember so every recomposition uses the same vault instance.
  val vault = remember { Vaults.get(ctx) }
  val scope = rememberCoroutineScope()
  var view by remember { mutableStateOf<VaultView>(VaultView.List) }
  // This is a snapshot of the vault's entries. It changes only when refresh runs after a write.
  var entries by remember { mutableStateOf(vault.entries()) }
  val refresh = { entries = vault.entries() }
  // busy holds progress text, problem holds error text and note holds informational text; null
  // hides each one.
  val busy = remember { mutableStateOf<String?>(null) }
  val problem = remember { mutableStateOf<String?>(null) }
  val note = remember { mutableStateOf<String?>(null) }
  // These are source uris that are offered for deletion after an import. The import helpers it is
  // passed to set it, and the choice in the list page clears it.
  val originals = remember { mutableStateOf<List<Uri>?>(null) }
  var selected by remember { mutableStateOf(setOf<String>()) }
  // Entry ids waiting for the removal confirmation; null means no confirmation is showing.
  var confirm by remember { mutableStateOf<List<String>?>(null) }
  // An empty result means the picker was cancelled, so nothing is imported.
  val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
    if (uris.isNotEmpty()) scope.launch { pickVaultUris(ctx, vault, uris, refresh, busy, originals, problem) }
  }
  // The result of the system request is ignored. The launcher exists so deleteOriginalsAndRequest
  // has something to start it with.
  val mediaDelete = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { }
  val incoming = Vaults.incoming
  // Vaults.incoming is cleared straight away. Writing that state recomposes the screen with null,
  // and the relaunched effect returns early, so the same share is imported only once.
  LaunchedEffect(incoming) {
    if (incoming == null) return@LaunchedEffect
    Vaults.incoming = null
    // A shared text becomes a note, so it counts as one file shared in.
    val count = incoming.uris.size + (if (incoming.text != null) 1 else 0)
    note.value = trp(R.plurals.p_vault_shared_in, count, count)
    scope.launch {
      // Shared text is stored as a new text note before the shared uris are imported.
      incoming.text?.let { t -> vault.add(tr(R.string.vault_new_note) + ".txt", "text/plain", FileCrypt.arraySource(t.encodeToByteArray())) }
      pickVaultUris(ctx, vault, incoming.uris, refresh, busy, originals, problem)
    }
  }
  // Back from the viewer, camera or move page returns to the list. The editor has its own
  // BackHandler that checks for unsaved changes.
  if (view != VaultView.List && view !is VaultView.Edit) BackHandler { view = VaultView.List }
  // Removing ids also drops them from the selection, closes the confirmation and returns to the
  // list, so the viewer never keeps pointing at a deleted entry.
  val remove = { ids: List<String> ->
    vault.remove(ids); selected = selected - ids.toSet(); confirm = null; refresh(); view = VaultView.List
  }
  @Composable
  fun Status() {
    busy.value?.let { Busy(it) }
    Problem(problem.value)
    note.value?.let { Notice(it) }
    confirm?.let { ids ->
      Body(trp(R.plurals.p_vault_remove_confirm, ids.size, ids.size), textC)
      ButtonPair(tr(R.string.label_remove), tr(R.string.label_cancel), { remove(ids) }) { confirm = null }
    }
  }
  when (val v = view) {
    VaultView.List -> Page(tr(R.string.vault_title), onBack) {
      // One card for each handed-out copy that came back changed. Saving writes it back with
      // Vaults.saveBack; discarding deletes the copy.
      for (h in Vaults.changed.toList()) Card {
        Body(tr(R.string.vault_changed_x, h.name), textC)
        ButtonPair(tr(R.string.vault_save_changes), tr(R.string.vault_discard), {
          // If saving back throws, the error is shown and the card stays.
          try { Vaults.saveBack(vault, h); note.value = tr(R.string.vault_changes_saved); refresh() }
          catch (e: Exception) { problem.value = e.message }
        }) { Vaults.discard(h) }
      }
      Status()
      // Shown only while there are originals. Either button sets originals to null, so the offer
      // disappears.
      originals.value?.takeIf { it.isNotEmpty() }?.let { list ->
        Notice(tr(R.string.vault_delete_originals_note))
        ButtonPair(trp(R.plurals.p_vault_delete_originals, list.size, list.size), tr(R.string.vault_keep_them), {
          originals.value = null
          scope.launch { deleteOriginalsAndRequest(ctx, mediaDelete, list, note) }
        }) { originals.value = null; note.value = tr(R.string.vault_originals_kept) }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each new action clears old messages so they don't linger next to its results.
        Chip(tr(R.string.vault_add_files), Ico.plus) { problem.value = null; note.value = null; pick.launch(arrayOf("*/*")) }
        Chip(tr(R.string.vault_camera)) { problem.value = null; note.value = null; view = VaultView.Camera }
        // The move page receives the current selection, which may be empty.
        Chip(tr(R.string.vaultmove_title)) { view = VaultView.Move(selected.toList()) }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Chip(tr(R.string.vault_new_note), Ico.plus) { problem.value = null; note.value = null; view = VaultView.Edit(null) }
        Chip(tr(R.string.label_paste)) {
          problem.value = null; note.value = null
          // Only the first clipboard item is used, and a uri in it takes precedence over its text.
          val item = ctx.getSystemService(ClipboardManager::class.java)?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
          val text = item?.text?.toString()
          when {
            item?.uri != null -> scope.launch { importVaultItem(ctx, vault, item, refresh, busy, problem, note) }
            text.isNullOrEmpty() -> note.value = tr(R.string.vault_clipboard_empty)
            else -> view = VaultView.Edit(null, text)
          }
        }
      }
      if (entries.isEmpty()) Body(tr(R.string.vault_empty)) else Body(tr(R.string.vault_hold_to_select))
      if (selected.isNotEmpty()) {
        Body(trp(R.plurals.p_vault_selected, selected.size, selected.size), textC)
        Secondary(tr(R.string.label_remove), bad) { confirm = selected.toList() }
      }
      // While anything is selected, a tap toggles the entry; otherwise a tap opens it, and a long
      // press always toggles. For example, long-press A, tap B, tap A leaves only B selected.
      for (e in entries) {
        val on = e.id in selected
        Column(
          Modifier.fillMaxWidth().background(if (on) chosen else panel, RoundedCornerShape(12.dp))
            .combinedClickable(onLongClick = { selected = if (on) selected - e.id else selected + e.id }) {
              if (selected.isNotEmpty()) selected = if (on) selected - e.id else selected + e.id
              else { problem.value = null; note.value = null; view = VaultView.Open(e.id) }
            }.padding(14.dp)
        ) {
          Text(e.name, color = textC, fontSize = 16.sp, fontFamily = sans)
          Body("${e.mime} · ${Formatter.formatShortFileSize(ctx, e.size)}", size = 13)
        }
      }
    }
    // Back from the camera returns to the list. Each saved photo refreshes the entries and shows a
    // notice.
    VaultView.Camera -> Page(tr(R.string.vault_camera), { view = VaultView.List }) {
      Body(tr(R.string.vault_camera_note))
      Status()
      VaultCamera(vault, problem) { refresh(); note.value = tr(R.string.vault_saved) }
    }
    is VaultView.Open -> {
      // If the entry no longer exists, the view switches to the list and nothing is drawn in this
      // pass.
      val e = entries.firstOrNull { it.id == v.id } ?: return run { view = VaultView.List }
      var name by remember(e.id) { mutableStateOf(e.name) }
      // The CreateDocument contract uses the entry's MIME type and is rebuilt only when that type
      // changes. The entry name is passed as the suggested file name when the launcher starts.
      val export = rememberLauncherForActivityResult(remember(e.mime) { ActivityResultContracts.CreateDocument(e.mime) }) { uri ->
        if (uri != null) scope.launch {
          try {
            // Each chunk that vault.open delivers is written into a 1 MiB buffered stream on the
            // IO dispatcher. A null output stream throws and ends up as a problem message.
            withContext(Dispatchers.IO) { ctx.contentResolver.openOutputStream(uri)!!.buffered(1 shl 20).use { out -> vault.open(e.id, { out.write(it) }) } }
            note.value = tr(R.string.vault_exported)
          } catch (x: Exception) { problem.value = x.message ?: x::class.simpleName }
        }
      }
      Page(e.name, { view = VaultView.List }) {
        Status()
        when {
          Vaults.isImage(e) -> {
            // The image is decoded once per entry id. Any failure while reading or decoding gives
            // null, and then a cannot-show message is displayed.
            val img = remember(e.id) { runCatching { vault.bytes(e.id).let { BitmapFactory.decodeByteArray(it, 0, it.size).asImageBitmap() } }.getOrNull() }
            if (img != null) Image(img, e.name, Modifier.fillMaxWidth()) else Body(tr(R.string.vault_cant_show))
          }
          Vaults.isPdf(e) -> PdfPages(vault, e)
          // Text entries are shown and editable inline only up to TEXT_EDIT_MAX (1 MiB). Larger
          // text entries fall through to the cannot-show message.
          Vaults.isText(e) && e.size <= Vaults.TEXT_EDIT_MAX -> {
            Body(remember(e.id) { vaultText(vault, e) }, textC)
            Secondary(tr(R.string.vault_edit)) { problem.value = null; note.value = null; view = VaultView.Edit(e.id) }
          }
          else -> Body(tr(R.string.vault_cant_show))
        }
        Secondary(tr(R.string.vault_open_in_other_app)) { scope.launch { openEntry(ctx, vault, e, busy, problem) } }
        Secondary(tr(R.string.label_share)) { scope.launch { shareEntry(ctx, vault, e, busy, problem) } }
        Secondary(tr(R.string.messages_export_to_a_file)) { problem.value = null; export.launch(e.name) }
        PlainField(tr(R.string.label_name), name) { name = it }
        // Rename appears only when the edited name is non-blank and differs from the stored one.
        if (name.isNotBlank() && name != e.name) Secondary(tr(R.string.label_rename)) { vault.rename(e.id, name); refresh() }
        // Delete goes through the same confirmation as removing several selected entries.
        Secondary(tr(R.string.label_delete), bad) { confirm = listOf(e.id) }
      }
    }
    is VaultView.Move -> VaultMoveScreen(vault, v.ids, { refresh() }) { view = VaultView.List }
    is VaultView.Edit -> {
      // A new note starts from the pasted text; a vault entry is loaded through loadEntry.
      val name = remember(v) { mutableStateOf(tr(R.string.vault_new_note) + ".txt") }
      // Holds the loaded text, so edits can be compared against it.
      val original = remember(v) { mutableStateOf("") }
      val text = remember(v) { mutableStateOf(v.start) }
      // For an existing entry, loadEntry fills name, original and text before name.value is read.
      // That way, later renames are measured against the loaded name. remember(v) resets all
      // editor state whenever a different Edit value is shown.
      val startName = remember(v) { v.id?.let { loadEntry(vault, it, name, original, text) }; name.value }
      var asking by remember(v) { mutableStateOf(false) }
      // A new note made from pasted "abc" counts as changed at once, because original is "" and
      // text is "abc".
      val changed = text.value != original.value || name.value != startName
      // With unsaved changes, leaving asks first. Otherwise it goes back to the entry being
      // edited, or to the list for a new note.
      val leave = { if (changed) asking = true else view = v.id?.let { VaultView.Open(it) } ?: VaultView.List }
      // A new note or a copy is added as a new entry; a copy keeps the original entry's MIME type,
      // while a new note uses text/plain. Otherwise the content is replaced, and the entry is
      // renamed only if the name changed, so editing a.txt into b.txt is a replace followed by a
      // rename. On success the saved entry is opened.
      val save = { copy: Boolean ->
        try {
          val source = FileCrypt.arraySource(text.value.encodeToByteArray())
          val id = v.id
          val saved = if (id == null || copy) vault.add(name.value, entries.firstOrNull { it.id == id }?.mime ?: "text/plain", source)
          else vault.replace(id, source).also { if (name.value != it.name) vault.rename(it.id, name.value) }
          refresh(); note.value = tr(R.string.vault_saved); view = VaultView.Open(saved.id)
        } catch (x: Exception) { problem.value = x.message ?: x::class.simpleName }
      }
      // System back goes through the same unsaved-changes check as the page's back arrow.
      BackHandler { leave() }
      Page(tr(if (v.id == null) R.string.vault_new_note else R.string.vault_edit), leave) {
        Status()
        // Discarding leaves without saving and clears any notice.
        if (asking) ButtonPair(tr(R.string.vault_keep_editing), tr(R.string.vault_discard_changes), { asking = false }) {
          note.value = null; view = v.id?.let { VaultView.Open(it) } ?: VaultView.List
        }
        PlainField(tr(R.string.vault_note_name), name.value) { name.value = it }
        OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), minLines = 8,
          textStyle = TextStyle(fontSize = 16.sp, fontFamily = sans), shape = RoundedCornerShape(14.dp), colors = fieldColors())
        // For a new note, Save is enabled as soon as the name is non-blank. For an existing entry,
        // something must also have changed.
        Primary(tr(R.string.label_save), name.value.isNotBlank() && (changed || v.id == null)) { save(false) }
        if (v.id != null) Secondary(tr(R.string.vault_save_copy), enabled = name.value.isNotBlank()) { save(true) }
        Secondary(tr(R.string.vault_copy_text)) { copyText(ctx, text.value); note.value = tr(R.string.vault_copied) }
      }
    }
  }
}

/* Every page of a PDF from the vault, rendered to the screen's width. */
@Composable
private fun PdfPages(vault: FileVault, e: FileVault.Entry) {
  val ctx = LocalContext.current
  // The renderer is held in state keyed by entry id, so a different PDF gets a fresh holder.
  val renderer = remember(e.id) { mutableStateOf<PdfRenderer?>(null) }
  var failed by remember(e.id) { mutableStateOf(false) }
  DisposableEffect(e.id) {
    // Any Throwable while opening marks the PDF as failed. The returned RendererDisposable
    // receives the holder and is disposed when the id changes or PdfPages leaves composition.
    try { renderer.value = openPdfRenderer(ctx, vault, e) } catch (x: Throwable) { failed = true }
    RendererDisposable(renderer)
  }
  val r = renderer.value
  // While the renderer is still null and nothing has failed, nothing is drawn; the message appears
  // only on failure.
  if (failed || r == null) { if (failed) Body(tr(R.string.vault_cant_show)); return }
  val count = r.pageCount
  Body(trp(R.plurals.p_vault_pages, count, count))
  val width = LocalContext.current.resources.displayMetrics.widthPixels
  for (i in 0 until count) {
    // Each page is rendered once per renderer and index at the display width in pixels. A page
    // that fails shows a message while the other pages still render.
    val page = remember(r, i) { runCatching { renderPdfPage(r, i, width).asImageBitmap() }.getOrNull() }
    if (page != null) Image(page, null, Modifier.fillMaxWidth()) else Body(tr(R.string.vault_cant_show))
  }
}

/* The camera: every still taken goes straight into the vault. */
@Composable
private fun VaultCamera(vault: FileVault, problem: MutableState<String?>, onSaved: () -> Unit) {
  val ctx = LocalContext.current
  val owner = LocalLifecycleOwner.current
  val scope = rememberCoroutineScope()
  // The permission is checked once at first composition. After that, only the request's result
  // changes it.
  var allowed by remember {
    mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
  }
  val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
  if (!allowed) {
    Primary(tr(R.string.qrscan_allow_camera)) { ask.launch(Manifest.permission.CAMERA) }
    return
  }
  val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
  val taking = remember { mutableStateOf(false) }
  // The capture use case and the preview view are remembered, so the same instances are bound and
  // used for takePicture.
  val capture = remember { ImageCapture.Builder().build() }
  val view = remember { PreviewView(ctx) }
  DisposableEffect(owner) {
    val future = ProcessCameraProvider.getInstance(ctx)
    // The listener checks disposed, so a provider that arrives after the camera has left
    // composition is never bound.
    val disposable = VaultCameraDisposable(provider)
    future.addListener({
      if (disposable.disposed) return@addListener
      try {
        val p = future.get()
        provider.value = p
        val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
        // Unbinding first leaves only this preview and capture bound to the lifecycle owner.
        p.unbindAll()
        p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
      } catch (e: Exception) { problem.value = e.message }
    }, ContextCompat.getMainExecutor(ctx))
    disposable
  }
  AndroidView({ view }, Modifier.fillMaxWidth().height(420.dp))
  // While taking is true the button is replaced by a busy line, so a second shot can't start
  // before the callback clears it.
  if (taking.value) Busy(tr(R.string.vault_saving_photo))
  else Primary(tr(R.string.vault_take_photo)) {
    taking.value = true
    capture.takePicture(ContextCompat.getMainExecutor(ctx),
      VaultCaptureCallback(scope, { taking.value = false; onSaved() }, vault, problem, taking))
  }
}
