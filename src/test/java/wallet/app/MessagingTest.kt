/*
 * Runs messaging end to end between vault wallets on a local node. The app's side goes through the
 * Messaging object, the Messages screen, or both. The other side is a separate Client built by
 * client from the same message store, and it sends and receives directly. main runs app work on
 * Chain.work while it pumps the main looper and optionally answers the key gate. UI helpers
 * (approve, send, newChat, pick) make the user's taps and wait on Messaging.state. up points the
 * app at the node and starts Chain and Messaging, and down stops them in the reverse order.
 */
package wallet.app

import alneza.Client
import alneza.Crypto
import alneza.Ledger
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import example.Host
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.node.XrplNodeStub
import xts.msg.KeyGate
import xts.node.AccountReader
import xts.node.AccountState
import xts.msg.Link
import xts.msg.MessagingPrefs
import xts.msg.MsgKey
import xts.msg.MsgStore
import xts.msg.NodeRpc
import xts.msg.Payer
import xts.msg.WalletSigner
import xts.vault.KdfCost
import xts.vault.SecretKind
import xts.vault.Vault
import xts.vault.WalletSecret
import java.io.File
import java.util.concurrent.TimeUnit

/** Messaging between wallets on the node stand-in: switch on, texts, files, a group, the Messages screen, a notification, a move to a new device, a picture edited before it is sent, a move by file after switching off. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    init { Host.prepare() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val node = XrplNodeStub()
    private val files = DirFiles(ctx)
    private val device = KeystoreDevice(ctx)
    private val vault = Vault(files, device, AndroidClocks.INSTANCE)
    private val store = MsgStore(files, device)
    private val pw = "messages 2580 ok"

    @Before
    fun up() {
        // FileProvider keeps its roots statically: drop the ones of the previous test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val port = node.start()
        // Sends the app's hosts to the node's local port and sets the network before Hosts.init
        // and Chain.start read them. commit writes synchronously, so both calls see the values.
        ctx.getSharedPreferences("xts", Context.MODE_PRIVATE).edit()
            .putString("hosts", "http://127.0.0.1:$port").putString("network", "DEVNET").commit()
        Hosts.init(ctx)
        Chain.start(ctx)
        Messaging.init(store, MessagingPrefs(files, device), ctx) { null }
    }

    @After
    fun down() {
        // Stops in the reverse order of up: messaging, then the chain's node client, then the node
        // itself.
        Messaging.stop()
        Chain.node?.close()
        node.stop()
    }

    /**
     * Funds both the wallet's address and its messaging address, so switching on needs no top-up.
     * The top-up test builds its wallet without this helper to reach that path.
     */
    private fun wallet(name: String): Vault.Wallet =
        vault.add(WalletSecret.generate(SecretKind.FAMILY_SEED), name, pw, KdfCost.TEST).also {
            node.fund(it.address); node.fund(it.messagingAddress)
        }

    /**
     * Opens the vault with the password and derives the messaging key for the wallet's payer. Both
     * the gate answers and client use it.
     */
    private fun key(w: Vault.Wallet): MsgKey = Payer.key(vault.open(w.id, pw), w.messagingPayer)

    /** Runs [block] on the app's main scope, pumping the main looper and, with [answer], answering the key gate as the user would. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> main(until: () -> Boolean = { true }, answer: Boolean = true, block: suspend () -> T): T {
        // The block runs on Chain.work. The loop below advances the main looper, so work that the
        // block posts to the main thread can go on.
        val d: Deferred<T> = Chain.work.async { block() }
        // Allows at most 3000 rounds, each one second of looper time plus 20 ms of real sleep,
        // before failing.
        repeat(3000) {
            // Answers a pending question once, with the key of the wallet it names. With answer
            // false the question stays open, so the UI's dialog can answer it.
            Messaging.ask?.let { a -> if (answer && !a.answer.isCompleted) a.answer.complete(key(vault.wallet(a.walletId))) }
            // The loop returns only when the block has finished and until also holds. until is
            // checked each round once the block is done.
            if (d.isCompleted && until()) return d.getCompleted()
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            Thread.sleep(20)
        }
        // The failure message carries the messaging status and every line's text and status, so a
        // timeout shows where sending stopped.
        error("timed out: ${Messaging.state.status} ${Messaging.state.lines.map { "${it.text} ${it.status} ${it.statusDetail}" }}")
    }

    /** A second wallet's own client, set up the way Messaging.start builds one. */
    private fun client(w: Vault.Wallet): Client {
        // The wallet's stored setup must already exist, so call this only after Messaging.switchOn
        // for that wallet. The !! throws otherwise.
        val setup = store.setup(w.id)!!
        // A gate that never waits on a user. It returns the key at once, accepts any fee, records
        // nothing and keeps no cached key.
        val gate = object : KeyGate {
            override suspend fun ask(why: String?) = key(w)
            override fun fits(drops: Long) = true
            override fun record(drops: Long) {}
            override fun cached(): MsgKey? = null
        }
        val settings = MsgNet.settings(Chain.network)
        // Signs as the payer stored in the setup, using the pool and per-fee price taken from the
        // current network's settings.
        val signer = WalletSigner(setup.payerAddress, setup.payerPubKey, gate, { settings.pool.toSet() }, { settings.priceDrops(it) })
        // Uses the wallet's identity seed and ring from the same store the app writes, over the
        // app's current node connection.
        return Client(Crypto.Identity(setup.identitySeed), signer, NodeRpc(Chain.node!!), settings, ringStorage = store.ring(w.id))
    }

    /**
     * Blocks on the IO dispatcher instead of Chain.work. It is used for the other side's client
     * and for direct ledger reads.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun tap(s: String) = rule.onNodeWithText(s).performScrollTo().performClick()

    /** Two wallets with messaging on, and the Messages screen of the first as the app shows it, the key gate's question over it. */
    private fun chat(): Pair<Vault.Wallet, Vault.Wallet> {
        val a = wallet("Anna"); val b = wallet("Ben")
        // Ben is switched on first and Anna last. The assertion in the group test shows the last
        // switch-on leaves that wallet as Messaging.state.walletId.
        for (w in listOf(b, a)) main { Messaging.switchOn(vault, w, pw) }
        // MessagingAsk is composed next to the screen when Messaging.ask is set as the content
        // composes, so approve can find the password field and Approve button.
        rule.runOnUiThread { rule.activity.setContent { MessagesScreen(vault, a.id) {}; Messaging.ask?.let { MessagingAsk(vault, it) } } }
        return a to b
    }

    private fun newChat(to: Vault.Wallet) {
        tap(text(R.string.label_message))
        // Types the recipient's wallet address into the To field. The Send button appearing
        // afterwards shows that the thread has opened.
        rule.onNodeWithText(text(R.string.label_to)).performTextInput(to.address)
        tap(text(R.string.label_continue))
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text(R.string.label_send)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Whether the key gate is waiting on the user. */
    private fun asking() = Messaging.ask?.answer?.isCompleted == false

    /** Answers the key gate's question as the user does: the wallet's password in its dialog, then Approve. */
    private fun approve() {
        // Waits for the question first, because the dialog's fields exist only while a question is
        // pending.
        rule.waitUntil(20_000) { asking() }
        rule.onNodeWithText(text(R.string.messages_wallet_password)).performTextInput(pw)
        rule.onNodeWithText(text(R.string.label_approve)).performClick()
    }

    /** Sends [s] from the open chat; waits until it has left this device or the key gate asks. */
    private fun send(s: String): Messaging.Line {
        rule.onNodeWithText(text(R.string.label_message)).performTextInput(s)
        tap(text(R.string.label_send))
        // With answer false the gate is left for approve to answer through the dialog. The wait
        // ends when the gate asks, or when the line for s has left SENDING.
        main({ asking() || Messaging.state.lines.any { it.text == s && it.status != Messaging.Status.SENDING } }, answer = false) {}
        // Returns the first line with this text. Its status can still be SENDING when the wait
        // ended because the gate asked.
        return Messaging.state.lines.first { it.text == s }
    }

    @Test
    fun askOnceThenAutoSignAsksOnlyForTheFirstMessage() {
        val (_, b) = chat()
        tap(text(R.string.label_settings))
        // Chooses ask-once-then-auto-sign before any message is sent. If the gate asked again for
        // "two", send would return with that line still SENDING and the final assertion would
        // fail.
        tap(text(R.string.messages_ask_once_then_auto_sign))
        rule.onNodeWithContentDescription(text(R.string.label_back)).performClick()
        newChat(b)
        send("one")
        approve()
        // Waits until "one" is SENT, so "two" goes out only after the first approval has taken
        // effect.
        main({ Messaging.state.lines.any { it.text == "one" && it.status == Messaging.Status.SENT } }, answer = false) {}
        assertEquals(Messaging.Status.SENT, send("two").status)
    }

    @Test
    fun pressAndHoldOnAChatAsksToDeleteIt() {
        val (_, b) = chat()
        // Sends through Messaging directly, so the chat list has a conversation with Ben. The long
        // press then goes to its row, which is shown by short address.
        main({ Messaging.state.lines.any { it.status != Messaging.Status.SENDING } }) { Messaging.send(b.address, "hi") }
        rule.onNodeWithText(shortAddress(b.address)).performScrollTo().performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.messages_delete_this_conversation)).assertExists()
    }

    @Test
    fun aFileSentFromTheChatIsConfirmedKeptAndOpens() {
        val (a, b) = chat()
        newChat(b)
        val note = File(ctx.cacheDir, "note.txt").apply { writeText("file from Anna") }
        tap(text(R.string.messages_choose_a_file))
        // The screen has started the picker for a result. The test answers it with the file's URI,
        // as the system would.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(note)))
        approve()
        // "14 bytes" is the length of "file from Anna": four letters, a space, four letters, a
        // space, and four letters.
        val sent = text(R.string.messaging_file_x_x, "note.txt", "14 bytes")
        main({ Messaging.state.lines.any { it.text == sent && it.status == Messaging.Status.CONFIRMED } }, answer = false) {}
        // Ben's client receives and then drains files. Exactly one file must arrive, holding
        // Anna's text.
        assertEquals("file from Anna", io { client(b).run { receive(); drainFiles() } }.single().bytes.toByteArray().decodeToString())

        // tapping it in its bubble hands it to a viewer
        tap(sent)
        // Tapping the file's bubble must start an ACTION_VIEW activity to show it.
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
        // it is kept: a restart of messaging shows it again, with its file
        main { Messaging.stop(); Messaging.start(a, vault) }
        // The reloaded line keeps its file reference, and openFile returns the stored bytes.
        // Either !! fails if nothing was kept.
        assertEquals("file from Anna", Messaging.openFile(Messaging.state.lines.single { it.text == sent }.file!!)!!.decodeToString())
    }

    @Test
    fun twoWalletsTalkAGroupOfThreeAndANewDevice() {
        val a = wallet("Anna"); val b = wallet("Ben"); val c = wallet("Cleo")
        // Cleo and Ben are switched on first and Anna last, so Messaging.state belongs to Anna, as
        // the assertion checks.
        for (w in listOf(c, b, a)) main { Messaging.switchOn(vault, w, pw) }
        assertTrue(Messaging.isSetUp(b.id) && Messaging.state.walletId == a.id)
        // Ben's and Cleo's clients are built once and reused for every receive below, so each
        // later receive continues from the earlier ones.
        val bc = client(b); val cc = client(c)

        // a → b: a text and a file
        main({ Messaging.state.lines.none { it.status == Messaging.Status.SENDING } }) { Messaging.send(b.address, "hello Ben") }
        main { Messaging.sendFile(b.address, "note.txt", "file from Anna".toByteArray()) }
        // After receiving, Ben's inbox must hold exactly the one text. The file is taken
        // separately with drainFiles.
        val got = io { bc.receive(); bc.inbox }
        assertEquals("hello Ben", got.single().asText)
        assertEquals("file from Anna", io { bc.receive(); bc.drainFiles() }.single().bytes.toByteArray().decodeToString())

        // b → a, with the app in the background: a's loop shows and stores the text and posts a notification
        Foreground.INSTANCE.setVisible(false)
        // Resolves Anna's wallet address through the ledger to the destination Ben's client sends
        // to.
        val toA = io { Link.Resolver(Chain.node!!).forward(a.address) }
        io { bc.send(toA, "hi Anna") }
        main({ Messaging.state.lines.any { it.text == "hi Anna" } }) {}
        // The new text must count as one unread from Ben until the thread is opened.
        assertTrue(Messaging.state.unreadFrom(b.address) == 1)
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty())

        // the Messages screen lists the conversation and opens the thread
        rule.runOnUiThread { rule.activity.setContent { MessagesScreen(vault, a.id) {} } }
        rule.onNodeWithText(shortAddress(b.address)).performClick()
        rule.onNodeWithText("hi Anna").assertExists()
        // Opening the thread must clear Ben's unread count.
        assertEquals(0, Messaging.state.unreadFrom(b.address))
        // Clears the content before the steps below, which drive Messaging without the screen.
        rule.runOnUiThread { rule.activity.setContent {} }

        // b → a: a file
        io { bc.sendFile(toA, "back.txt", "file from Ben".toByteArray().toUByteArray()) }
        // Waits for an incoming line that carries a file, the one Ben sent.
        main({ Messaging.state.lines.any { !it.fromMe && it.file != null } }) {}
        val file = Messaging.state.lines.first { !it.fromMe && it.file != null }
        assertEquals("file from Ben", Messaging.openFile(file.file!!)!!.decodeToString())

        // a group of three
        val group = main { Messaging.createGroup("Three", listOf(b.address, c.address)) }
        // Both members receive once after the group is created, before the group text is sent.
        io { bc.receive(); cc.receive() }
        main { Messaging.sendTo(group, "hello all") }
        // Each member must get "hello all" as a group message, one with a non-null groupId.
        for (other in listOf(bc, cc)) assertTrue(io { other.receive(); other.inbox }.any { it.asText == "hello all" && it.groupId != null })

        // a new device: the same wallet with an empty message store takes the history in through a Wi-Fi move
        main({ Messaging.state.lines.count { it.status == Messaging.Status.CONFIRMED } >= 4 }) {}
        val bundle = main { Messaging.buildBundle(a, 30) }
        // Serves the bundle on localhost in the background. Each code it reports is added to
        // codes, and the fetch below reads that code.
        val sent = Chain.work.async { WifiMove.serve(bundle, { code -> codes += code }, { _, _ -> }, host = "127.0.0.1") }
        main({ codes.isNotEmpty() }) {}
        // Exactly one code must have been offered. single fails otherwise.
        val fetched = io { WifiMove.fetch(codes.single()) { _, _ -> } }
        // Waits for the serving side to finish after the fetch.
        main({ sent.isCompleted }) {}
        // Switching off and on again leaves the wallet with an empty message store, like a new
        // device, before the bundle is applied.
        Messaging.switchOff(a.id)
        main { Messaging.switchOn(vault, a, pw) }
        val brought = main { Messaging.applyBundle(a, fetched) }
        // applyBundle reports counts. The brought-over data must include at least four messages,
        // at least one file, and exactly the one group.
        assertTrue(brought.messages >= 4 && brought.files >= 1 && brought.groups == 1)
        assertTrue(Messaging.state.lines.any { it.text == "hi Anna" })
    }

    /**
     * Filled by the serve callback in the Wi-Fi move. JUnit makes a new instance for each test, so
     * every test starts with an empty list.
     */
    private val codes = mutableListOf<String>()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * An overload that also allows a substring match, used where a label carries more text than
     * the resource.
     */
    private fun tap(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performScrollTo().performClick()
    /**
     * Types into the screen's only text field. onNode fails if there are none or several.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performScrollTo().performTextInput(text)

    /** Answers the screen's "choose a file" with [uri], as the system's picker would. */
    private fun pick(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        // Skips started activities until the content picker. The sequence ends at null, and first
        // then throws NoSuchElementException.
        val asked = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aPictureIsEditedThenSentAtTheChosenSize() {
        val a = wallet("Anna"); val b = wallet("Ben")
        for (w in listOf(b, a)) main { Messaging.switchOn(vault, w, pw) }
        val view = File(ctx.cacheDir, "view.jpg")
        // A 1600×1200 JPEG at quality 90, larger than the small size on both edges.
        view.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        rule.runOnUiThread { rule.activity.setContent { MessagesScreen(vault, a.id) {} } }
        tap(tr(R.string.label_message))
        type(b.address)
        tap(tr(R.string.label_continue))
        main({ shown(tr(R.string.label_picture)) }) {}
        tap(tr(R.string.label_picture))
        pick(Uri.fromFile(view))
        main({ shown(tr(R.string.messages_edit_picture)) }) {}
        // Chooses the small size before editing, so the later crop is scaled to that size when
        // sent.
        tap(tr(R.string.label_small), substring = true)

        // a pen stroke, then a crop to a wide strip: 80 % of the width, 40 % of the height
        tap(tr(R.string.messages_edit_picture))
        val picture = rule.onNodeWithContentDescription(tr(R.string.messages_edit_picture)).performScrollTo()
        // A pen stroke from 20%,20% to 60%,30% of the picture.
        picture.performTouchInput { swipe(percentOffset(0.2f, 0.2f), percentOffset(0.6f, 0.3f)) }
        tap(tr(R.string.label_crop))
        // A crop from 10%,10% to 90%,50%, which is 80% × 40% of 1600×1200, or 1280×480.
        picture.performTouchInput { swipe(percentOffset(0.1f, 0.1f), percentOffset(0.9f, 0.5f)) }
        tap(tr(R.string.photoeditor_apply_crop))
        tap(tr(R.string.label_finish))
        main({ shown(tr(R.string.messages_send_picture)) }) {}
        tap(tr(R.string.messages_send_picture))
        main({ Messaging.state.lines.any { it.file != null && it.status == Messaging.Status.CONFIRMED } }) {}

        // Ben gets the cropped strip at the small size: its long edge at 640
        val got = io { client(b).let { it.receive(); it.drainFiles() } }.single()
        val sent = got.bytes.toByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals("view.jpg", got.name)
        // At a long edge of 640, the 1280×480 crop becomes 640×240. The ranges allow for rounding
        // of the crop edges.
        assertTrue("${sent.width}x${sent.height}", sent.width in 638..640 && sent.height in 200..280)
    }

    @Test
    fun messagesMoveByFileIntoTheWalletSwitchedOffAndOnAgain() {
        val a = wallet("Anna"); val b = wallet("Ben")
        for (w in listOf(b, a)) main { Messaging.switchOn(vault, w, pw) }
        // Waits until the message is CONFIRMED, so the export below includes it.
        main({ Messaging.state.lines.any { it.status == Messaging.Status.CONFIRMED } }) { Messaging.send(b.address, "before the move") }

        // the old device exports its messages to a file and shares it
        rule.runOnUiThread { rule.activity.setContent { MessagesScreen(vault, a.id) {} } }
        tap(tr(R.string.label_settings))
        tap(tr(R.string.messages_move_messages_to_a_new_device))
        tap(tr(R.string.messages_export_to_a_file))
        // Waits until the export has started an activity, the share.
        main({ shadowOf(rule.activity).peekNextStartedActivity() != null }) {}
        // The started intent wraps the share intent in EXTRA_INTENT. Its stream extra is the
        // exported file's content URI.
        val share = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // the same file, as a picker hands it over (reading through the FileProvider needs java.io opened to Robolectric)
        val file = Uri.fromFile(File(ctx.cacheDir, "transfer/" + shared.lastPathSegment))

        // switching off first removes the wallet's link to its messaging wallet on the ledger
        rule.onNodeWithContentDescription(tr(R.string.label_back)).performClick()
        tap(tr(R.string.label_settings))
        tap(tr(R.string.messages_switch_messaging_off))
        // Waits for the warning that switching off first unlinks the messaging wallet.
        main({ shown(tr(R.string.messages_xts_first_unlinks_the_messaging_wallet)) }) {}
        type(pw)
        tap(tr(R.string.messages_switch_off))
        main({ !Messaging.isSetUp(a.id) }) {}
        // After switching off, the ledger must hold no pointer from the wallet to its messaging
        // wallet.
        assertNull(io { Link.pointer(Chain.node!!, a.address) })

        // on again, as on a new device: nothing is here until the file is taken in
        main { Messaging.switchOn(vault, a, pw) }
        assertTrue(Messaging.state.lines.none { it.text == "before the move" })
        rule.runOnUiThread { rule.activity.setContent { MessagesScreen(vault, a.id) {} } }
        tap(tr(R.string.label_settings))
        tap(tr(R.string.messages_bring_keys_over))
        tap(tr(R.string.messages_import_a_file_instead))
        pick(file)
        // shown matches by substring, so the message formatted with an empty argument still finds
        // the real text whatever fills its argument.
        main({ shown(tr(R.string.messages_brought_over_x, "")) }) {}
        assertTrue(Messaging.state.lines.any { it.text == "before the move" })
    }

    @Test
    fun aNewWalletTopsUpItsMessagingWalletOnTheSwitchOnPageThenSwitchesOn() {
        // Only the main address is funded, so the screen must offer a top-up of the messaging
        // address before switching on.
        val a = vault.add(WalletSecret.generate(SecretKind.FAMILY_SEED), "Anna", pw, KdfCost.TEST).also { node.fund(it.address) }
        rule.runOnUiThread { rule.activity.setContent { MessagesScreen(vault, a.id) {} } }
        rule.onNodeWithText(tr(R.string.mainactivity_password)).performScrollTo().performTextInput(pw)
        tap(tr(R.string.messages_top_up_from_x, "Anna"))
        // Each round reads the messaging address from the ledger until the top-up has made it
        // Active.
        main({ io { AccountReader(Chain.node!!).read(a.messagingAddress) } is AccountState.Active }) {}
        rule.onNodeWithText(tr(R.string.messages_wallet_password)).performScrollTo().performTextInput(pw)
        tap(tr(R.string.messages_switch_on))
        // Done once the wallet is set up and the state reports success.
        main({ Messaging.isSetUp(a.id) && Messaging.state.success }) {}
    }

    @Test
    fun switchingOnFromItsPageFinishesAfterTheChatListShows() {
        val a = wallet("Anna")
        rule.runOnUiThread { rule.activity.setContent { MessagesScreen(vault, a.id) {} } }
        rule.onNodeWithText(tr(R.string.messages_wallet_password)).performScrollTo().performTextInput(pw)
        tap(tr(R.string.messages_switch_on))
        // The chat list's new-group button must appear before the state reports success.
        rule.waitUntil(20_000) { shown(tr(R.string.messages_new_group)) }
        main({ Messaging.state.success }) {}
        // Switching on must publish the messaging identity on the ledger under the messaging
        // address.
        assertTrue(io { Ledger.lookupIdentity(NodeRpc(Chain.node!!), a.messagingAddress) } is Ledger.IdentityLookup.Found)
        // Switching on must also enqueue the unique "xts-message-check" work.
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("xts-message-check").get().isNotEmpty())
    }

    @Test
    fun aGroupTextReachesAMember() {
        val a = wallet("Oskar"); val b = wallet("Tilo")
        for (w in listOf(b, a)) main { Messaging.switchOn(vault, w, pw) }
        // A group whose only other member is Tilo.
        val group = main { Messaging.createGroup("Harbour crew", listOf(b.address)) }
        main({ Messaging.state.lines.any { it.status == Messaging.Status.CONFIRMED } }) { Messaging.sendTo(group, "Crew: meet at the pier at 7:30") }
        // Tilo's messaging finds the invitation and the text in one scan
        main { Messaging.stop(); Messaging.start(b, vault) }
        rule.runOnUiThread { rule.activity.setContent { MessagesScreen(vault, b.id) {} } }
        main({ shown("Harbour crew") }) {}
        tap("Harbour crew")
        main({ shown("Crew: meet at the pier at 7:30") }) {}
    }
}
