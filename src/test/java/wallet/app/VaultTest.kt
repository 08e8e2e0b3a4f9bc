/*
 * Exercises the encrypted file vault, both through MainActivity and by calling Vaults, FileVault
 * and VaultMove directly. It covers importing files shared in, writing and exporting notes with
 * the clipboard, taking back a file another app changed, and moving entries to a peer over TCP or
 * through a code-locked file. `Picked` stands in for a document provider under the authority
 * test.picked. It serves files that `picked` writes to the cache folder, so imports arrive as
 * content uris with a name, size and type. `emptyVault` runs after every test because `Vaults.get`
 * and FileProvider both hold state for the whole process.
 */
package wallet.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import java.net.URLConnection
import org.robolectric.Robolectric
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import example.Host
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xts.vault.FileCrypt
import xts.vault.FileVault
import xts.vault.VaultTransfer

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    /**
     * Runs for each test instance before the rule launches MainActivity.
     */
    init { Host.prepare() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /* Vaults keeps one vault for the whole process: each test leaves it empty for the next. FileProvider
       keeps the folders it first read for the process too, and each test has folders of its own. */
    @After
    fun emptyVault() {
        // Removes every entry in one call, by collecting all ids first.
        Vaults.get(rule.activity).let { v -> v.remove(v.entries().map { it.id }) }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun s(id: Int) = rule.activity.getString(id)
    /**
     * Waits up to a minute. On failure it rethrows with the printed semantics tree, so the report
     * shows what was on screen instead of the text.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { throw AssertionError("no \"$text\" in\n" + rule.onRoot().printToString(), e) }

    /* Picked files as a document provider hands them over: a content uri with a name, size and type. */
    class Picked : ContentProvider() {
        /**
         * Maps a uri to cacheDir/picked by its last segment, the folder `picked` writes to, so
         * b.pdf's uri reads cacheDir/picked/b.pdf.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, "picked/" + uri.lastPathSegment)
        override fun onCreate() = true
        /**
         * Ignores projection and selection and always answers one row with the file's display name
         * and byte length.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
        /**
         * Guesses the type from the extension, so a.png gives image/png and b.pdf gives
         * application/pdf.
         */
        override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Returns the number of rows removed, 1 if the file was deleted and 0 otherwise.
         */
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = if (file(uri).delete()) 1 else 0
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Real PNG bytes from a 4 by 4 bitmap, so the app can decode the image and the shared copy can
     * be compared byte for byte.
     */
    private val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /**
     * A minimal one-page PDF, with a catalog, a page tree and one 200 by 200 page.
     */
    private val pdf = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
        "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").toByteArray()

    /**
     * Writes the bytes to cacheDir/picked/name and returns the content uri that `Picked` resolves
     * back to that file.
     */
    private fun picked(ctx: Context, name: String, bytes: ByteArray): Pair<File, Uri> =
        File(ctx.cacheDir, "picked").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) } to Uri.parse("content://test.picked/$name")

    @Test
    fun filesSharedInAreImportedListedOpenedSharedAndDeleted() {
        // Presses 2580 and OK twice on the passcode pad shown at start, before the vault opens.
        repeat(2) { "2580".forEach { d -> rule.onNodeWithText("$d").performClick() }; rule.onNodeWithText("OK").performClick() }
        waitFor(s(R.string.vault_title))
        val ctx = rule.activity
        // Registers `Picked` under test.picked so the app's resolver can query and open these
        // content uris.
        Robolectric.setupContentProvider(Picked::class.java, "test.picked")
        val (_, img) = picked(ctx, "a.png", png)
        val (_, doc) = picked(ctx, "b.pdf", pdf)
        // Hands both uris to the vault as an incoming share would; it is done on the UI thread
        // because screens observe `Vaults.incoming`.
        rule.runOnUiThread { Vaults.incoming = Vaults.Incoming(listOf(img, doc), null) }
        waitFor("b.pdf")
        rule.onNodeWithText("a.png").assertExists()

        rule.onNodeWithText("a.png").performScrollTo().performClick()
        rule.onNodeWithContentDescription("a.png").assertExists()
        rule.onNodeWithText(s(R.string.label_share)).performScrollTo().performClick()
        // Sharing starts a chooser; the real ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        rule.waitUntil(10_000) { shadowOf(ctx).peekNextStartedActivity() != null }
        val sent = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The decrypted copy handed out for sharing sits in cacheDir/vault-share and must match
        // the imported PNG exactly.
        assertArrayEquals(png, File(ctx.cacheDir, "vault-share/a.png").readBytes())
        rule.onNodeWithContentDescription(s(R.string.label_back)).performClick()

        rule.onNodeWithText("b.pdf").performScrollTo().performClick()
        waitFor(s(R.string.label_delete))
        rule.onNodeWithText(s(R.string.label_delete)).performScrollTo().performClick()
        // Delete asks for confirmation; Remove carries it out.
        rule.onNodeWithText(s(R.string.label_remove)).performScrollTo().performClick()
        waitFor("a.png")
        rule.onNodeWithText("b.pdf").assertDoesNotExist()
        assertEquals(listOf("a.png"), Vaults.get(ctx).entries().map { it.name })
    }

    @Test
    fun aNoteIsWrittenEditedSavedBackAndAsACopyPastedCopiedAndAFileExported() {
        repeat(2) { "2580".forEach { d -> rule.onNodeWithText("$d").performClick() }; rule.onNodeWithText("OK").performClick() }
        waitFor(s(R.string.vault_title))
        rule.onNodeWithText(s(R.string.vault_title)).performClick()
        val ctx = rule.activity
        val vault = Vaults.get(ctx)
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!
        fun tap(id: Int) = rule.onNodeWithText(s(id)).performScrollTo().performClick()
        // The second editable field is the note body; the first is the note's name, replaced by
        // its label further on.
        fun body() = rule.onAllNodes(hasSetTextAction())[1]
        // Maps each entry's name to its decrypted text, so every check sees what the vault really
        // stored.
        fun texts() = vault.entries().associate { it.name to vault.bytes(it.id).decodeToString() }

        tap(R.string.vault_new_note)
        body().performTextInput("first")
        tap(R.string.label_save)
        assertEquals(mapOf("New note.txt" to "first"), texts())

        tap(R.string.vault_edit)
        body().performTextReplacement("second")
        rule.onNodeWithContentDescription(s(R.string.label_back)).performClick()
        // Going back with unsaved edits asks first; discarding keeps "first" and drops "second".
        tap(R.string.vault_discard_changes)
        waitFor("first")
        rule.onNodeWithText("second").assertDoesNotExist()
        tap(R.string.vault_edit)
        body().performTextReplacement("edited")
        tap(R.string.label_save)
        assertEquals(mapOf("New note.txt" to "edited"), texts())

        tap(R.string.vault_edit)
        rule.onNodeWithText(s(R.string.vault_note_name)).performTextReplacement("copy.txt")
        body().performTextReplacement("a copy")
        tap(R.string.vault_copy_text)
        assertEquals("a copy", clip.primaryClip!!.getItemAt(0).text)
        // Saving as a copy adds a second entry under the new name and leaves the edited note
        // unchanged.
        tap(R.string.vault_save_copy)
        assertEquals(mapOf("New note.txt" to "edited", "copy.txt" to "a copy"), texts())

        tap(R.string.messages_export_to_a_file)
        // Export asks for ACTION_CREATE_DOCUMENT. The test answers with a uri whose output stream
        // the shadow resolver points at `out`, so the written bytes can be read back.
        val asked = shadowOf(ctx).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
        val out = ByteArrayOutputStream()
        val place = Uri.parse("content://test.picked/exported.txt")
        shadowOf(ctx.contentResolver).registerOutputStream(place, out)
        shadowOf(ctx).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(place))
        waitFor(s(R.string.vault_exported))
        assertEquals("a copy", out.toString())

        rule.onNodeWithContentDescription(s(R.string.label_back)).performClick()
        clip.setPrimaryClip(ClipData.newPlainText("", "pasted"))
        // Paste turns the clipboard text into a new note, and saving adds it as a third entry.
        tap(R.string.label_paste)
        tap(R.string.label_save)
        assertEquals(setOf("edited", "a copy", "pasted"), vault.entries().map { vault.bytes(it.id).decodeToString() }.toSet())
        rule.onNodeWithContentDescription(s(R.string.label_back)).performClick()
        clip.clearPrimaryClip()
        // With the clipboard cleared, paste shows an empty-clipboard message instead of opening a
        // note.
        tap(R.string.label_paste)
        waitFor(s(R.string.vault_clipboard_empty))
    }

    @Test
    fun aFileChangedInAnotherAppOpensAgainWithItsChangesAndIsSavedBack() {
        val ctx = rule.activity
        val vault = Vaults.get(ctx)
        val e = vault.add("n.txt", "text/plain", FileCrypt.arraySource("first".toByteArray()))
        // `handOut` writes the decrypted copy to cacheDir/vault-open under the entry's name.
        val copy = File(ctx.cacheDir, "vault-open/n.txt")
        Vaults.handOut(ctx, vault, e)
        copy.writeText("changed in another app")
        // After `onReturn`, the second `handOut` keeps the edited copy instead of rewriting it
        // from the vault, and `Vaults.changed` holds the one entry for `saveBack` to store.
        Vaults.onReturn(ctx)
        Vaults.handOut(ctx, vault, e)
        assertEquals("changed in another app", copy.readText())
        Vaults.saveBack(vault, Vaults.changed.single())
        assertEquals("changed in another app", vault.bytes(vault.entries().single().id).decodeToString())
    }

    @Test
    fun vaultMovesToAPeerOverTcpAndAsAFileThatAWrongCodeCannotOpen() = runBlocking {
        val ctx = rule.activity
        val clock = { System.currentTimeMillis() }
        // Each peer is a separate FileVault. It overrides the no-backup dir so DirFiles keeps its
        // data under filesDir/dir, and it keeps blobs in filesDir/dir-blobs.
        fun peer(dir: String) = FileVault(DirFiles(object : ContextWrapper(ctx) {
            override fun getNoBackupFilesDir() = File(ctx.filesDir, dir)
        }), KeystoreDevice(ctx), AndroidBlobs(File(ctx.filesDir, "$dir-blobs")), clock)
        val here = peer("here")
        val ids = listOf(here.add("a.png", "image/png", FileCrypt.arraySource(png)).id, here.add("b.pdf", "application/pdf", FileCrypt.arraySource(pdf)).id)

        val there = peer("there")
        val code = CompletableDeferred<String>()
        // `async` runs on the same `runBlocking` thread, so `serve` only starts when
        // `code.await()` suspends. Its callback then hands `fetch` the code to connect with.
        val sending = async { VaultMove.serve(here, ids, { code.complete(it) }, { _, _ -> }, host = "127.0.0.1") }
        // `fetch` returns how many entries it received: two, one for each id served.
        assertEquals(2, VaultMove.fetch(there, code.await()) { })
        // Waits for `serve` to finish before the received entries are read.
        sending.await()
        val got = there.entries().associateBy { it.name }
        assertArrayEquals(png, there.bytes(got.getValue("a.png").id))
        assertArrayEquals(pdf, there.bytes(got.getValue("b.pdf").id))

        val secret = VaultTransfer.newCode()
        val file = VaultMove.writeFile(ctx, here, ids, secret) { _, _ -> }
        val uri = Uri.fromFile(file)
        // Reads the salt back from the file's start; the non-null assertion shows a file from
        // `writeFile` always yields one.
        val salt = VaultMove.peekFile(ctx, uri)!!
        val other = peer("other")
        // A fresh random code fails with `Damaged`, and the following check shows nothing was
        // added to `other`.
        assertThrows(VaultTransfer.Damaged::class.java) { VaultMove.readFile(ctx, other, uri, salt, VaultTransfer.newCode()) { } }
        assertEquals(0, other.entries().size)
        // The secret typed in lower case still opens the file, so `readFile` accepts the code
        // without regard to case.
        assertEquals(2, VaultMove.readFile(ctx, other, uri, salt, secret.lowercase()) { })
        assertArrayEquals(pdf, other.bytes(other.entries().first { it.name == "b.pdf" }.id))
    }
}
